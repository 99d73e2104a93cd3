// Stand-in for the Google Mobile Ads Consent SDK (com.google.ads.consent): only what this app calls.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.net.URL

/**
 * Imitates the consent SDK. The consent status is kept in SharedPreferences, and
 * requestConsentInfoUpdate posts the stored status back through the main looper. A ConsentForm
 * needs its posted load() to run before show() opens a dialog, and its buttons store the chosen
 * status through ConsentInformation.
 */
enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormOpened() {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}

    open fun onConsentFormError(errorDescription: String) {}
}

/**
 * Keeps the consent status in the app's SharedPreferences. There is no consent server to ask, so
 * the user's location is always treated as unknown.
 */
class ConsentInformation private constructor(private val prefs: SharedPreferences) {

    companion object {
        private const val PREFS_NAME = "consent_stand_in"
        private const val KEY_CONSENT_STATUS = "consent_status"

        fun getInstance(context: Context): ConsentInformation {
            return ConsentInformation(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }
    }

    var consentStatus: ConsentStatus
        get() {
            val name = prefs.getString(KEY_CONSENT_STATUS, null)
            return ConsentStatus.values().firstOrNull { it.name == name } ?: ConsentStatus.UNKNOWN
        }
        set(value) {
            prefs.edit().putString(KEY_CONSENT_STATUS, value.name).apply()
        }

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    /**
     * Answers later on the main looper, like the real asynchronous request.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // publisherIds are ignored and no server is asked, unlike the real SDK, which fetches the
        // status for those ids; the answer is the status stored last, or UNKNOWN before any is
        // stored.
        Handler(Looper.getMainLooper()).post {
            listener.onConsentInfoUpdated(consentStatus)
        }
    }
}

/**
 * A plain AlertDialog asking whether ads may be personalized, offering only the options the
 * builder enabled.
 */
class ConsentForm private constructor(
        private val context: Context,
        private val privacyUrl: URL?,
        private val listener: ConsentFormListener?,
        private val personalizedAdsOption: Boolean,
        private val nonPersonalizedAdsOption: Boolean
) {
    private var isLoaded = false

    class Builder(private val context: Context, private val privacyUrl: URL?) {
        private var listener: ConsentFormListener? = null
        private var personalizedAdsOption = false
        private var nonPersonalizedAdsOption = false

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder {
            personalizedAdsOption = true
            return this
        }

        fun withNonPersonalizedAdsOption(): Builder {
            nonPersonalizedAdsOption = true
            return this
        }

        fun build(): ConsentForm {
            return ConsentForm(context, privacyUrl, listener, personalizedAdsOption, nonPersonalizedAdsOption)
        }
    }

    /**
     * Reports the form as loaded later on the main looper; show() works only after that.
     */
    fun load() {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            listener?.onConsentFormLoaded()
        }
    }

    fun show() {
        if (!isLoaded) {
            listener?.onConsentFormError("Consent form is not ready to be displayed.")
            return
        }

        var message = "This app is free thanks to ads. May we use your data to show you ads " +
                "that are personalized for you? Otherwise you will see ads that are less relevant."
        if (privacyUrl != null) {
            message += "\n\nLearn how your data is used: $privacyUrl"
        }

        val builder = AlertDialog.Builder(context)
                .setTitle("Personalized ads")
                .setMessage(message)
                .setCancelable(false)
        if (personalizedAdsOption) {
            builder.setPositiveButton("Personalized") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        }
        if (nonPersonalizedAdsOption) {
            builder.setNegativeButton("Non-personalized") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        }
        builder.show()
        listener?.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(context).consentStatus = status
        // userPrefersAdFree is always false here, since this stub has no ad-free option; the real
        // SDK reports true when the user picks that option.
        listener?.onConsentFormClosed(status, false)
    }
}
