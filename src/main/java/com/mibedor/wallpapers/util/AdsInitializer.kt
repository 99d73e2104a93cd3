/*
 * Starts the Mobile Ads SDK with the AdMob app ID from string resources.
 */
package com.mibedor.wallpapers.util

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.mibedor.wallpapers.R

fun initAds(context: Context) {
    MobileAds.initialize(context, context.getString(R.string.admob_app_id))
}
