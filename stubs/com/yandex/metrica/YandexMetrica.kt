// Stand-in for Yandex AppMetrica (com.yandex.metrica): only what this app calls.
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor(val apiKey: String) {

    companion object {
        fun newConfigBuilder(apiKey: String): Builder {
            return Builder(apiKey)
        }
    }

    class Builder(private val apiKey: String) {
        fun build(): YandexMetricaConfig {
            return YandexMetricaConfig(apiKey)
        }
    }
}

/**
 * There is no analytics server to send to, so this only records the activation.
 */
object YandexMetrica {
    var activeConfig: YandexMetricaConfig? = null
        private set

    var isActivityAutoTrackingEnabled = false
        private set

    fun activate(context: Context, config: YandexMetricaConfig) {
        activeConfig = config
    }

    fun enableActivityAutoTracking(application: Application) {
        isActivityAutoTrackingEnabled = true
    }
}
