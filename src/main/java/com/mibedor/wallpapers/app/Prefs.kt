/*
 * Wraps one private SharedPreferences file holding the auto-changer settings, the last image set,
 * per-permission denial flags and ad consent state. Private helpers turn each property access into
 * a single read or an apply() write. Each public property maps to one fixed key. Missing keys read
 * as false, zero or the empty string, except adsConsentGiven, which reads as true.
 */
package com.mibedor.wallpapers.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {

    companion object {
        private const val PREFS_FILENAME = "shared_prefs"
        private const val IS_AUTO_CHANGER_ENABLED = "is_auto_changer_enabled"
        private const val HOURS = "hours"
        private const val IMAGE_PATH = "path"
        private const val FOLDER_NAME = "folder"

        /**
         * The permission name is appended to this prefix, giving one key per permission.
         */
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"

        private const val ADS_CONSENTED = "ads_consent_given"

        private const val IS_REQUEST_IN_EEA = "isRequestLocationInEeaOrUnknown"
        private const val CONSENT_STATUS = "consent_status"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private fun putBoolean(key: String, bool: Boolean) = prefs.edit().putBoolean(key, bool).apply()
    private fun getBoolean(key: String, defValue: Boolean = false): Boolean = prefs.getBoolean(key, defValue)

    private fun putLong(key: String, longVal: Long) = prefs.edit().putLong(key, longVal).apply()
    private fun getLong(key: String, defValue: Long = 0): Long = prefs.getLong(key, defValue)

    private fun putFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()
    private fun getFloat(key: String, defValue: Float = 0f): Float = prefs.getFloat(key, defValue)

    private fun getInt(key: String, defValue: Int = 0): Int = prefs.getInt(key, defValue)
    private fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * A stored null also comes back as the empty string, so callers never receive null.
     */
    private fun getString(key: String, defValue: String = ""): String = prefs.getString(key, defValue) ?: ""
    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    var isRequestLocationInEeaOrUnknown: Boolean
        get() = getBoolean(IS_REQUEST_IN_EEA)
        set(value) {
            putBoolean(IS_REQUEST_IN_EEA, value)
        }

    var consentStatus: String
        get() = getString(CONSENT_STATUS, "")
        set(value) {
            putString(CONSENT_STATUS, value)
        }

    fun setIsPermissionDeniedForever(permission: String, value: Boolean) {
        putBoolean(KEY_NEVER_SHOW_AGAIN + permission, value)
    }

    fun isPermissionDeniedForever(permission: String): Boolean {
        return getBoolean(KEY_NEVER_SHOW_AGAIN + permission, false)
    }

    /**
     * True once any value, true or false, has been stored under the key that adsConsentGiven
     * writes.
     */
    var adsConsentAsked: Boolean
        get() = prefs.contains(ADS_CONSENTED)
        set(value) {}

    /**
     * Reads true until a choice is stored, so an unanswered consent counts as given.
     */
    var adsConsentGiven: Boolean
        get() = getBoolean(ADS_CONSENTED, defValue = true)
        set(value) = putBoolean(ADS_CONSENTED, value)

    var isAutoChangerEnabled: Boolean
        get() = getBoolean(IS_AUTO_CHANGER_ENABLED)
        set(value) = putBoolean(IS_AUTO_CHANGER_ENABLED, value)

    /**
     * Zero when no interval has been stored.
     */
    var autoChangerIntervalHours: Int
        get() = getInt(HOURS)
        set(value) = putInt(HOURS, value)

    var autoChangerFolderName: String
        get() = getString(FOLDER_NAME)
        set(value) = putString(FOLDER_NAME, value)

    /**
     * AlarmReceiver compares against this to avoid picking the same image twice in a row; it is
     * empty before the first change.
     */
    var lastImagePath: String
        get() = getString(IMAGE_PATH)
        set(value) = putString(IMAGE_PATH, value)
}
