/*
 * Sets up the application: on startup it creates the shared Prefs instance, then activates
 * AppMetrica with automatic activity tracking.
 */
package com.mibedor.wallpapers.app

import androidx.multidex.MultiDexApplication
import com.mibedor.wallpapers.R
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

const val TAG = "blabl"

/**
 * Reads PaperApp.prefs once, on first use, and throws if onCreate has not set it yet.
 */
val prefs: Prefs by lazy { PaperApp.prefs!! }

class PaperApp : MultiDexApplication() {

    companion object {
        var prefs: Prefs? = null

    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)

        // Creating the library configuration.
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_metrika_api_key)).build()

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)

        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)

    }

}
