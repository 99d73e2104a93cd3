/*
 * Gives each subclass activity its content layout plus a banner ad: onCreate inflates layoutId,
 * makes the adBanner view visible and loads one ad request into it.
 */
package com.mibedor.wallpapers.activity

import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs

abstract class BaseActivity : MainBaseActivity() {
	/**
	 * The layout this names must contain R.id.adBanner, because onCreate looks it up without a
	 * null check.
	 */
	abstract var layoutId: Int
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(layoutId)
		findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE
		val builder = AdRequest.Builder()
		// Without recorded consent, the AdMob adapter gets an npa extra of "1" before the request
		// is built.
		if (!prefs.adsConsentGiven) {
			val extras = Bundle()
			extras.putString("npa", "1")
			builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
		}
		findViewById<AdView>(R.id.adBanner).loadAd(builder.build())
	}
}
