/*
 * Runs the ad consent flow with the Consent SDK for the wrapped activity. checkConsent asks the
 * SDK to refresh the status for the app's publisher ID. Only when the status is still unknown and
 * the request is from the EEA or an unknown location does it call changeConsent. changeConsent
 * builds a form offering personalized and non-personalized ads, loads it and shows it once loaded,
 * and the user's answer is stored in Prefs as adsConsentGiven.
 */
package com.mibedor.wallpapers.util

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.TAG
import com.mibedor.wallpapers.app.prefs
import java.net.MalformedURLException
import java.net.URL

class ConsentHelper(val activity: AppCompatActivity) {
    /**
     * Assigned in changeConsent before load is called, so the listener callbacks can reach it.
     */
    private lateinit var consentForm: ConsentForm

    fun checkConsent() {
        val consentInformation = ConsentInformation.getInstance(activity)
        val publisherIds = arrayOf(activity.getString(R.string.admob_pub_id))
        Log.d(TAG, "checkConsent")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.
                Log.d(TAG, "onConsentInfoUpdated: ${consentInformation.consentStatus}, in eea: ${consentInformation.isRequestLocationInEeaOrUnknown}")
                // A known status means the user has already answered, so no form is shown.
                if (consentInformation.consentStatus != ConsentStatus.UNKNOWN) return
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    changeConsent()
                }
            }

            // On failure no form is shown and Prefs stays unchanged.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // User's consent status failed to update.

            }
        })
    }

    /**
     * True for EEA or unknown locations, the same condition checkConsent uses before showing the
     * form.
     */
    fun shouldShowConsentSetting(): Boolean {
        val consentInformation = ConsentInformation.getInstance(activity)
        return consentInformation.isRequestLocationInEeaOrUnknown
    }

    fun changeConsent() {
        // Stays null if the resource string is not a valid URL; the form is then built with a null
        // policy URL.
        var privacyUrl: URL? = null
        try {
            privacyUrl = URL(activity.getString(R.string.google_privacy_policy))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        consentForm = ConsentForm.Builder(activity, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(TAG, "onConsentFormLoaded")
                        // The form is shown from the load callback, so the load call at the end of
                        // changeConsent leads to display.
                        consentForm.show()
                    }

                    override fun onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(TAG, "onConsentFormLoaded")
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                        // Consent form was closed.
                        Log.d(TAG, "onConsentFormClosed")
                        // Any other status, such as UNKNOWN, leaves the stored choice alone, so
                        // adsConsentGiven keeps its previous value or its default of true.
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> prefs.adsConsentGiven = true
                            ConsentStatus.NON_PERSONALIZED -> prefs.adsConsentGiven = false
                            else -> {
                            }
                        }
                    }

                    override fun onConsentFormError(errorDescription: String) {
                        // Consent form error.
                        Log.e(TAG, "onConsentFormError: $errorDescription")
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load()
    }
}
