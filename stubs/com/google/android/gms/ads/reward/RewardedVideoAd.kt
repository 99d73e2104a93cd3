// Stand-in for Google Mobile Ads' rewarded video (com.google.android.gms.ads.reward): only what this
// app calls. Loads answer as in Ads.kt; show() takes the listener through opened, rewarded and
// closed.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.requestAd
import com.google.android.gms.ads.runOnMainLooper

class RewardItem(val type: String, val amount: Int)

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()

    fun onRewardedVideoAdOpened() {}

    fun onRewarded(reward: RewardItem)

    fun onRewardedVideoAdClosed()

    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
}

class RewardedVideoAd(private val context: Context) {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoading = true
        requestAd(context) { error ->
            isLoading = false
            isLoaded = error == null
            if (error == null) {
                rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            } else {
                rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(error)
            }
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        runOnMainLooper {
            rewardedVideoAdListener?.run {
                onRewardedVideoAdOpened()
                onRewarded(RewardItem("reward", 1))
                onRewardedVideoAdClosed()
            }
        }
    }

    // Nothing plays here, so there is nothing to pause or resume.
    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        rewardedVideoAdListener = null
    }
}
