/*
 * Wraps one InterstitialAd so a caller can ask for a show whether or not an ad has loaded.
 * showInterstitial shows a loaded ad at once. Otherwise it sets showWhenLoaded and starts a load,
 * and the listener then shows the ad or reports the failure through InterCallback. A load started
 * only by loadInterstitial fails silently. Every close is reported, and nothing here starts the
 * next load after a close.
 */
package com.mibedor.wallpapers.util

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.InterCallback

class InterAdManager(activity: Activity, private val callback: InterCallback) {
    /**
     * Set while a show waits for its ad to load; only such a load reports its failure.
     */
    private var showWhenLoaded = false

    private val interstitialAd = InterstitialAd(activity).apply {
        adUnitId = activity.getString(R.string.inter_ad_unit_id)
        adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (showWhenLoaded) {
                    // Cleared before showing, so that a later load started by loadInterstitial
                    // alone does not also pop the ad up.
                    showWhenLoaded = false
                    showInterstitial()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                if (showWhenLoaded) {
                    showWhenLoaded = false
                    callback.onInterFailedToLoad()
                }
            }

            override fun onAdClosed() {
                callback.onInterClosed()
            }
        }
    }

    fun loadInterstitial() {
        // Skipping a load while one is under way keeps a pending show from restarting it.
        if (!interstitialAd.isLoaded && !interstitialAd.isLoading) {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

    fun isInterReady() = interstitialAd.isLoaded

    /**
     * Shows a loaded ad, or loads one and shows it once it is ready.
     */
    fun showInterstitial() {
        if (interstitialAd.isLoaded) {
            // Reported before show() is called, so the callback runs ahead of the ad appearing.
            callback.onInterReadyToShow()
            interstitialAd.show()
        } else {
            showWhenLoaded = true
            loadInterstitial()
        }
    }
}
