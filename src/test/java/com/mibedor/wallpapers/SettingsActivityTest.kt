/*
 * Robolectric tests for SettingsActivity's wallpaper changer, its links and its consent switch,
 * and for AlarmReceiver, which swaps the wallpaper. setUp installs MediaImages with the buckets
 * Cats and Dogs and resets the changer prefs before each test. The tests read prefs and the
 * scheduled alarms only after onBackPressed. open waits until no loader runs, so whatever the
 * activity loads is ready before a test taps anything.
 */
package com.mibedor.wallpapers

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.loader.app.LoaderManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.app.AlarmReceiver
import com.mibedor.wallpapers.app.prefs
import java.io.File
import kotlinx.android.synthetic.main.activity_settings.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * A getter, read fresh on each use, of the alarms the AlarmManager shadow holds.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private lateinit var media: MediaImages

    @Before
    fun setUp() {
        media = MediaImages.install()
        media.images += listOf("/sdcard/Cats/a.jpg" to "Cats", "/sdcard/Dogs/b.jpg" to "Dogs")
        // Puts the changer prefs in a known state before each test.
        prefs.isAutoChangerEnabled = false
        prefs.autoChangerFolderName = ""
        prefs.autoChangerIntervalHours = 0
    }

    private fun open(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitFor { !LoaderManager.getInstance(activity).hasRunningLoaders() }
        return activity
    }

    private fun choose(index: Int) {
        // Picks a row of the newest dialog, then runs the main looper so the handlers behind that
        // choice finish before the test reads any views.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The top-left pixel of the system wallpaper, or null when none is set. The images in
     * alarmSetsAnotherImageOfFolder are single-coloured, so one pixel identifies them.
     */
    private fun wallpaperColor() = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)?.getPixel(0, 0)

    @Test
    fun changerSchedulesAndCancelsAlarm() {
        shadowOf(app).grantPermissions(*storage)
        var activity = open()
        activity.sEnableWallpaperChanger.isChecked = true
        activity.bSetFolder.performClick()
        // The folder dialog lists MediaImages' buckets in the order they were added.
        assertEquals(listOf("Cats", "Dogs"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        choose(1)
        activity.bSetInterval.performClick()
        // Row 5 of the interval list gives six hours, as both the label and the saved pref show.
        choose(5)
        assertEquals(app.getString(R.string.every_hours, 6), activity.tvInterval.text.toString())
        activity.onBackPressed()

        assertTrue(activity.isFinishing)
        assertEquals("Dogs", prefs.autoChangerFolderName)
        assertEquals(6, prefs.autoChangerIntervalHours)
        val alarm = alarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        // A single repeating RTC alarm every six hours, whose PendingIntent targets AlarmReceiver.
        assertEquals(AlarmManager.INTERVAL_HOUR * 6, alarm.interval)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // A new activity: turning the switch off and going back must clear the pref and leave no
        // alarm.
        activity = open()
        activity.sEnableWallpaperChanger.isChecked = false
        activity.onBackPressed()
        assertFalse(prefs.isAutoChangerEnabled)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun changerNeedsFolderAndInterval() {
        val activity = open()
        activity.sEnableWallpaperChanger.isChecked = true
        activity.onBackPressed()
        // With the switch on but no folder chosen, back shows an error toast.
        assertEquals(app.getString(R.string.changer_error_folder_not_set), ShadowToast.getTextOfLatestToast())

        prefs.autoChangerFolderName = "Cats"
        val withFolder = open()
        withFolder.sEnableWallpaperChanger.isChecked = true
        withFolder.onBackPressed()
        // With a folder but no interval, the toast switches to the interval error.
        assertEquals(app.getString(R.string.changer_error_interval_not_set), ShadowToast.getTextOfLatestToast())

        // Neither activity finished, the changer stayed off and no alarm was scheduled.
        assertFalse(activity.isFinishing || withFolder.isFinishing)
        assertFalse(prefs.isAutoChangerEnabled)
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun setFolderAsksPermissionThenListsFolders() {
        val activity = open()
        activity.bSetFolder.performClick()
        // Without storage permission, bSetFolder asks for it and uses LOADER_ID as the request
        // code.
        assertEquals(SettingsActivity.LOADER_ID, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(*storage)
        // The shadow does not deliver permission results, so the test grants them and calls back
        // with the same code.
        activity.onRequestPermissionsResult(SettingsActivity.LOADER_ID, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        choose(0)
        assertEquals("Cats", activity.tvFolder.text.toString())
    }

    @Test
    fun privacyPolicyOpensLink() {
        val activity = open()
        activity.tvPrivacyPolicy.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.privacy_policy_link), intent.dataString)
    }

    @Test
    fun changeConsentStoresChoice() {
        prefs.adsConsentGiven = false
        val activity = open()
        // The consent link shows while consent has not been given.
        assertEquals(View.VISIBLE, activity.tvChangeConsent.visibility)
        activity.tvChangeConsent.performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.adsConsentGiven)
        // A new activity's banner request carries no AdMob extras bundle once consent is stored.
        assertNull(open().findViewById<AdView>(R.id.adBanner).request!!.getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun alarmSetsAnotherImageOfFolder() {
        // Three 4x4 single-colour PNGs, each named after its colour's int value.
        val images = listOf(Color.RED, Color.BLUE, Color.GREEN).map { color ->
            val file = File(app.filesDir, "$color.png")
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.path
        }
        // Walls holds red and blue, and Single holds only green.
        media.images += listOf(images[0] to "Walls", images[1] to "Walls", images[2] to "Single")
        prefs.autoChangerFolderName = "Walls"
        // Red was the last image set, so from Walls the receiver must move to blue, its only other
        // image.
        prefs.lastImagePath = images[0]
        // An explicit broadcast to AlarmReceiver; idling the main looper lets the receiver run
        // before the asserts.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(images[1], prefs.lastImagePath)
        assertEquals(Color.BLUE, wallpaperColor())

        prefs.autoChangerFolderName = "Single"
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // When the folder holds a single image, both the last path and the wallpaper stay as they
        // were.
        assertEquals(images[1], prefs.lastImagePath)
        assertEquals(Color.BLUE, wallpaperColor())

        // Makes BitmapFactory fail on bytes that are not an image, such as the two text files
        // written next.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val broken = listOf("x", "y").map { File(app.filesDir, "$it.jpg").apply { writeText(it) }.path }
        media.images += broken.map { it to "Broken" }
        prefs.autoChangerFolderName = "Broken"
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // With only undecodable files, the last path moves to one of them but the wallpaper stays
        // blue.
        assertTrue(prefs.lastImagePath in broken)
        assertEquals(Color.BLUE, wallpaperColor())
    }
}
