/*
 * Shows a list of app entries and acts on the one tapped. The first entry tries to show an
 * interstitial ad; MainActivity opens only from the ad callbacks, when the ad closes or fails to
 * load. The other entries hand a bundle string or this app's package name to openAppInGp, or call
 * moreApps. An interstitial is requested on every resume, and consent is checked after the list is
 * wired.
 */
package com.mibedor.wallpapers.activity

import android.os.Bundle
import android.widget.ListView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.AppAction
import com.mibedor.wallpapers.adapter.AppsAdapter
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.util.ConsentHelper
import com.mibedor.wallpapers.util.InterAdManager
import com.mibedor.wallpapers.util.initAds
import com.mibedor.wallpapers.util.moreApps
import com.mibedor.wallpapers.util.openAppInGp
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity(), InterCallback {
    private val appsAdapter by lazy { AppsAdapter(this) }
    private val consentHelper by lazy { ConsentHelper(this) }
    private val interAdManager by lazy { InterAdManager(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so ads are set up before BaseActivity's own creation steps.
        initAds(this)
        super.onCreate(savedInstanceState)

        findViewById<ListView>(R.id.lvApps).adapter = appsAdapter
        findViewById<ListView>(R.id.lvApps).setOnItemClickListener { _, _, i, _ ->
            val app = appsAdapter.getItem(i)

            when (app.action) {
                AppAction.GoToMain -> {
                    // The progress dialog covers the wait for an ad that is not loaded yet; all
                    // three ad callbacks dismiss it.
                    if (!interAdManager.isInterReady()) {
                        showProgressDialog()
                    }

                    interAdManager.showInterstitial()
                }

                AppAction.OpenAppInGp -> openAppInGp(this, getString(app.bundleId))
                AppAction.Rate -> openAppInGp(this, packageName)
                AppAction.MoreApps -> moreApps(this)
            }
        }

        consentHelper.checkConsent()
    }

    override fun onResume() {
        super.onResume()
        // Requests a new ad every time the activity resumes, including when the user comes back
        // from MainActivity.
        interAdManager.loadInterstitial()
    }

    override fun onInterReadyToShow() {
        dismissProgressDialog()
    }

    override fun onInterFailedToLoad() {
        dismissProgressDialog()
        startActivity<MainActivity>()
    }

    override fun onInterClosed() {
        dismissProgressDialog()
        startActivity<MainActivity>()
    }

    /**
     * The setter ignores any value, so the layout is always activity_start.
     */
    override var layoutId: Int
        get() = R.layout.activity_start
        set(value) {}
}
