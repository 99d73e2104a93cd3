// Stand-in for Google Mobile Ads' AdMob adapter: only the class that keys its network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
