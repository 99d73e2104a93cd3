/*
 * Robolectric tests of the start screen, reached through the package's launcher intent. It shows
 * 14 rows whose taps open MainActivity or store pages. launch answers the consent dialog that
 * appears at start. tap clicks a row and returns the activity started from it, waiting first,
 * since that start may come only after an ad. handle registers a fake viewer app for a URL scheme,
 * so a test can decide which store links resolve on the device.
 */
package com.mibedor.wallpapers

import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.activity.MainActivity
import com.mibedor.wallpapers.activity.StartActivity
import com.mibedor.wallpapers.app.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Starts the launcher's activity as a device does, and answers the consent form shown at start.
     */
    private fun launch(personalized: Boolean = true): StartActivity {
        // The manifest's launcher entry is used rather than naming StartActivity, so the test also
        // covers that wiring.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<StartActivity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Positive answers with personalized ads and negative with non-personalized ones, as
        // nonPersonalizedConsentMakesBannersNonPersonalized checks.
        pressDialogButton(if (personalized) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
        return activity
    }

    private fun tap(activity: StartActivity, position: Int): Intent? {
        activity.findViewById<ListView>(R.id.lvApps).performItemClick(null, position, position.toLong())
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Installs an app on the device that views links of this scheme.
     */
    private fun handle(scheme: String) {
        val component = ComponentName("viewer.$scheme", "Viewer")
        // A fake activity named after the scheme, with a VIEW filter in the DEFAULT category, so
        // implicit VIEW intents for that scheme resolve to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /**
     * Prints what the start screen shows: README's start command runs this.
     */
    @Test
    fun launcherShowsStartScreen() {
        val list = launch().findViewById<ListView>(R.id.lvApps)
        // Fourteen rows. The tests below use position 0 as view wallpapers, 3 as a promoted app,
        // 12 as Rate and 13 as More apps.
        assertEquals(14, list.adapter.count)
        println("Start screen of ${app.getString(R.string.app_name)}:")
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            // Rows whose tvAd view is visible get an " [Ad]" tag in the printout.
            val ad = if (row.findViewById<View>(R.id.tvAd).visibility == View.VISIBLE) " [Ad]" else ""
            println("${i + 1}. ${row.findViewById<TextView>(R.id.tvTitle).text} - ${row.findViewById<TextView>(R.id.tvSubtitle).text}$ad")
        }
    }

    @Test
    fun viewWallpapersOpensMainPastInterstitial() {
        val intent = tap(launch(), 0)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun viewWallpapersOpensMainWhenNoInterstitialLoads() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(MainActivity::class.java.name, tap(launch(), 0)!!.component!!.className)
    }

    @Test
    fun promotedAppOpensStoreOrFallsBackToWeb() {
        val bundle = app.getString(R.string.app_03_bundle)
        // With checkActivities on, startActivity throws when no activity handles the intent, so
        // the screen must choose a link that resolves.
        shadowOf(app).checkActivities(true)
        handle("https")
        val activity = launch()
        // With only https handled, the promoted app opens its Play web page.
        assertEquals("https://play.google.com/store/apps/details?id=$bundle", tap(activity, 3)!!.dataString)

        handle("market")
        // Once market links resolve, the same row opens the market link instead.
        assertEquals("market://details?id=$bundle", tap(activity, 3)!!.dataString)
    }

    @Test
    fun rateOpensOwnStorePage() {
        assertEquals("market://details?id=${app.packageName}", tap(launch(), 12)!!.dataString)
    }

    @Test
    fun moreAppsOpensDeveloperPage() {
        val developer = app.getString(R.string.gp_developer_id)
        assertEquals("https://play.google.com/store/apps/developer?id=$developer", tap(launch(), 13)!!.dataString)
    }

    @Test
    fun nonPersonalizedConsentMakesBannersNonPersonalized() {
        launch(personalized = false)
        assertFalse(prefs.adsConsentGiven)
        val banner = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<AdView>(R.id.adBanner)
        // npa set to "1" in the AdMob extras marks the banner's request as non-personalized.
        assertEquals("1", banner.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }
}
