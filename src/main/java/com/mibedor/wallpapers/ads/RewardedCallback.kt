/*
 * Events RewardedAdManager reports: ad about to show, reward earned, failed load.
 */
package com.mibedor.wallpapers.ads

interface RewardedCallback {
    fun onRewardedReadyToShow()

    fun onRewarded()

    fun onRewardedFailedToLoad()
}
