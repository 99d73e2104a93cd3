package com.mibedor.wallpapers.util

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.RewardedCallback

/**
 * Starts loading when created, and loads the next ad each time one is closed.
 */
class RewardedAdManager(private val activity: Activity, private val callback: RewardedCallback) {
    /**
     * Set while a show waits for its ad to load; only such a load reports its failure.
     */
    private var showWhenLoaded = false

    private val rewardedAd = MobileAds.getRewardedVideoAdInstance(activity).apply {
        rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                if (showWhenLoaded) {
                    showWhenLoaded = false
                    showRewarded()
                }
            }

            override fun onRewarded(reward: RewardItem) {
                callback.onRewarded()
            }

            override fun onRewardedVideoAdClosed() {
                loadRewarded()
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
                if (showWhenLoaded) {
                    showWhenLoaded = false
                    callback.onRewardedFailedToLoad()
                }
            }
        }
    }

    init {
        loadRewarded()
    }

    private fun loadRewarded() {
        if (!rewardedAd.isLoaded && !rewardedAd.isLoading) {
            rewardedAd.loadAd(activity.getString(R.string.rewarded_ad_unit_id), AdRequest.Builder().build())
        }
    }

    fun isRewardedReady() = rewardedAd.isLoaded

    /**
     * Shows a loaded ad, or loads one and shows it once it is ready.
     */
    fun showRewarded() {
        if (rewardedAd.isLoaded) {
            callback.onRewardedReadyToShow()
            rewardedAd.show()
        } else {
            showWhenLoaded = true
            loadRewarded()
        }
    }

    fun onActivityPause() = rewardedAd.pause(activity)

    fun onActivityResume() = rewardedAd.resume(activity)

    fun onActivityDestroy() = rewardedAd.destroy(activity)
}
