/*
 * Lets the user set the automatic wallpaper changer: whether it is on, which image folder it uses
 * and how many hours pass between changes. Image folders come from a MediaStore cursor loader,
 * which starts only once storage permission is held and groups image paths by bucket name into
 * images. Picks from the folder and interval dialogs stay in fields until back is pressed. Only
 * then are they checked, saved to prefs, and turned into a repeating alarm for AlarmReceiver, or
 * that alarm is cancelled.
 */
package com.mibedor.wallpapers.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.AlarmReceiver
import com.mibedor.wallpapers.app.TAG
import com.mibedor.wallpapers.app.prefs
import com.mibedor.wallpapers.util.ConsentHelper
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.selector

class SettingsActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private val images: MutableMap<String, MutableList<String>> = mutableMapOf()
    private var changerFolder: String = ""
    /**
     * Selector rows are built from this array in the same order, so a dialog index is also an
     * index here.
     */
    val intervalHours = arrayOf(1, 2, 3, 4, 5, 6, 12, 24, 48, 72)
    private lateinit var intervalTexts: List<String>
    /**
     * Zero means no interval is chosen; setIntervalText shows it as not set, and onBackPressed
     * refuses to enable the changer with it.
     */
    var changerInterval = 0
    private var isChangerEnabled: Boolean = false
    private var isConsentGiven = false
    /**
     * Set after permission is granted from the folder button, so the folder dialog opens once the
     * first load delivers.
     */
    private var shouldShowFolderSelectorOnLoad = false
    private val consentHelper by lazy { ConsentHelper(this) }

    companion object {
        const val LOADER_ID = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without permission the loader is not started here; onRequestPermissionsResult starts it
        // after a grant.
        if (hasStoragePermissions(this)) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, savedInstanceState, this)
        }

        // Same order as intervalHours, so the option at index 6 reads as 12 hours.
        intervalTexts = intervalHours.map { getIntervalOptionText(it) }

        isChangerEnabled = prefs.isAutoChangerEnabled
        changerFolder = prefs.autoChangerFolderName
        changerInterval = prefs.autoChangerIntervalHours
        isConsentGiven = prefs.adsConsentGiven

        sEnableWallpaperChanger.isChecked = isChangerEnabled
        if (consentHelper.shouldShowConsentSetting()) {
            tvChangeConsent.visibility = View.VISIBLE
            vConsentDivider.visibility = View.VISIBLE
        }
        else {
            tvChangeConsent.visibility = View.GONE
            vConsentDivider.visibility = View.GONE
        }
        tvFolder.text = if (changerFolder.isEmpty()) getString(R.string.not_set) else changerFolder

        setIntervalText(changerInterval)

        ibBack.setOnClickListener {
            onBackPressed()
        }

        bSetFolder.setOnClickListener {
            if (hasStoragePermissions(this)) {
                showFolderSelector()
            } else {
                requestStoragePermission(this, LOADER_ID)
            }
        }

        bSetInterval.setOnClickListener {
            selector(getString(R.string.set_interval), intervalTexts, IntervalSelectorListener(this))
        }

        tvPrivacyPolicy.setOnClickListener {
            val urlPrivacy = getString(R.string.privacy_policy_link)
            showLink(urlPrivacy)
        }

        tvChangeConsent.setOnClickListener {
            consentHelper.changeConsent()
        }
    }

    /**
     * The setter ignores any value, so the layout is always activity_settings.
     */
    override var layoutId: Int
        get() = R.layout.activity_settings
        set(value) {}

    private fun showFolderSelector() {
        // Sorted folder names; the list is empty until onLoadFinished has run. The chosen name is
        // kept only in changerFolder until back is pressed.
        val list = images.keys.toList().sorted()
        selector(getString(R.string.set_folder), list) { _, i ->
            changerFolder = list[i]
            tvFolder.text = changerFolder
        }
    }

    /**
     * Compares the switch with the state loaded in onCreate, and the folder and interval with
     * prefs, so an unchanged screen closes without touching prefs or the alarm.
     */
    override fun onBackPressed() {
        // if changed enable, or folder, or interval
        if (isChangerEnabled != sEnableWallpaperChanger.isChecked ||
                changerFolder != prefs.autoChangerFolderName || changerInterval != prefs.autoChangerIntervalHours) {

            // check if proper folder and interval set
            if (sEnableWallpaperChanger.isChecked) {
                // Returning before super.onBackPressed keeps the screen open, so the user can fix
                // the setting.
                if (changerFolder.isEmpty()) {
                    Toast.makeText(this, getString(R.string.changer_error_folder_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
                if (changerInterval == 0) {
                    Toast.makeText(this, getString(R.string.changer_error_interval_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // Written before scheduling, because scheduleWallpaperChange reads the interval back
            // from prefs.
            prefs.isAutoChangerEnabled = sEnableWallpaperChanger.isChecked
            prefs.autoChangerIntervalHours = changerInterval
            prefs.autoChangerFolderName = changerFolder

            if (sEnableWallpaperChanger.isChecked) {
                scheduleWallpaperChange()
            }
            else {
                cancelWallpaperChange()
            }
        }

        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Null loader args here, unlike the saved state passed in onCreate.
        if (isStoragePermissionsGranted(requestCode, grantResults)) {
            shouldShowFolderSelectorOnLoad = true
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
        }
    }

    private fun cancelWallpaperChange() {
        Log.d(TAG, "cancelWallpaperChange")
        // Same request code and target receiver as in scheduleWallpaperChange, so this matches the
        // alarm set there.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    private fun scheduleWallpaperChange() {
        Log.d(TAG, "scheduleWallpaperChange")
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with these details, so rescheduling
        // replaces the previous alarm.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val changerIntervalHours = prefs.autoChangerIntervalHours
        // The first change is due one interval from now. For 6 hours it fires about 6 hours later
        // and then every 21,600,000 ms (6 × 3,600,000).
        val firingCal = Calendar.getInstance().apply {
            add(Calendar.HOUR, changerIntervalHours)
        }
        val interval = AlarmManager.INTERVAL_HOUR * changerIntervalHours.toLong()
        // The RTC type does not wake the device, and inexact timing lets the system shift the
        // firings.
        alarmManager.setInexactRepeating(AlarmManager.RTC, firingCal.timeInMillis, interval, pendingIntent)
    }

    fun setIntervalText(interval: Int) {
        // Order matters: 1 is caught before the 1..23 range. For example, 12 gives the hours text
        // with 12, 48 gives the days text with 2, and 0 or any unlisted value reads as not set.
        tvInterval.text = when {
            interval == 1 -> getString(R.string.every_hour)
            interval in 1..23 -> getString(R.string.every_hours, interval)
            interval == 24 -> getString(R.string.every_day)
            interval == 48 -> getString(R.string.every_days, 2)
            interval == 72 -> getString(R.string.every_days, 3)
            else -> getString(R.string.not_set)
        }
    }

    /**
     * Same cases as setIntervalText, but with the shorter labels used in the selector rows.
     */
    private fun getIntervalOptionText(interval: Int) = when {
        interval == 1 -> getString(R.string.hour)
        interval in 1..23 -> getString(R.string.hours, interval)
        interval == 24 -> getString(R.string.day)
        interval == 48 -> getString(R.string.days, 2)
        interval == 72 -> getString(R.string.days, 3)
        else -> getString(R.string.not_set)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.d(TAG, "onCreateLoader")
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Only the file path and the folder (bucket) name are read from each image row.
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val selection: String? = null
        val selectionArgs: Array<String> = arrayOf()
        val sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"
        return CursorLoader(
            applicationContext,
            uri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        Log.d(TAG, "onLoadFinished")
        if (data !== null) {
            Log.d(TAG, "cursor size = ${data.count}")
            val dataIndex = data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val bucketNameIndex = data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Rebuilt from the first row on each delivery: a new cursor replaces the old folders,
            // and the same cursor delivered again on restart still lists them.
            images.clear()
            // Rewinds the cursor, since a redelivered cursor may already sit past its last row.
            data.moveToPosition(-1)
            while (data.moveToNext()) {
                val bucketName = data.getString(bucketNameIndex)
                val imagePath = data.getString(dataIndex)
                // Groups paths by folder. For example, rows (Camera, a), (Camera, b) and (Screens,
                // c) give Camera → [a, b] and Screens → [c].
                if (images.containsKey(bucketName)) {
                    images[bucketName]!!.add(imagePath)
                } else images[bucketName] = mutableListOf(imagePath)
            }
            Log.d(TAG, "images loaded")
            for (bucket in images.keys) {
                Log.d(TAG, "${images[bucket]!!.size} in $bucket")
            }
            // The flag is cleared after one use, so later reloads update the folders without
            // reopening the dialog.
            if (shouldShowFolderSelectorOnLoad) {
                showFolderSelector()
                shouldShowFolderSelectorOnLoad = false
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    private fun showLink(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK lets the viewer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
