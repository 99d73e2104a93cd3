// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only what this app calls. No ad
// service can be had here: a load succeeds while the device is connected, fails with
// ERROR_CODE_NETWORK_ERROR while it is not, and answers through the main looper; show() takes the
// listener through opened and closed.
package com.google.android.gms.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    // There is no ad service to start.
    fun initialize(context: Context, applicationCode: String) {}

    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd(context)
}

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {
    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    class Builder {
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply { networkExtras[adapterClass] = extras }

        fun build() = AdRequest(networkExtras.toMap())
    }
}

/**
 * Answers a load through the main looper: null when an ad was filled, else the error code.
 */
internal fun requestAd(context: Context, onResult: (Int?) -> Unit) {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val error = if (connectivity.activeNetworkInfo?.isConnected == true) null else AdRequest.ERROR_CODE_NETWORK_ERROR
    runOnMainLooper { onResult(error) }
}

internal fun runOnMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}
}

/**
 * The banner: keeps the request it was given, so a run can read what it asked for.
 */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        requestAd(context) { error ->
            isLoading = false
            isLoaded = error == null
            if (error == null) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(error)
        }
    }

    /**
     * An ad shows once; nothing happens without a loaded one.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        runOnMainLooper {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
