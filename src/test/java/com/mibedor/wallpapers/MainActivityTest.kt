/*
 * Robolectric tests that drive MainActivity through its gallery grid, pager viewer and crop
 * screen. They check what reaches the device: the system wallpaper bitmap, files in the public
 * Pictures folder, content URIs handed to a chooser, and started activities. open sets the
 * activity up and waits for the grid to fill. openViewer and openCrop build on open by tapping a
 * grid cell and then the crop button. Images are compared by their centre pixel, so a decoded
 * asset, a cropped bitmap and a wallpaper can be matched even when their sizes differ.
 */
package com.mibedor.wallpapers

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.mibedor.wallpapers.activity.MainActivity
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.adapter.GalleryAdapter
import com.mibedor.wallpapers.adapter.ImagesAdapter
import com.mibedor.wallpapers.util.AssetPreview
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * A getter, so each use asks Environment for the directory again.
     */
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * setup() runs the activity through create, start, postCreate, resume and visible.
     */
    private fun open(): MainActivity = loaded(Robolectric.buildActivity(MainActivity::class.java).setup())

    private fun loaded(controller: ActivityController<MainActivity>): MainActivity {
        val activity = controller.get()
        // The grid fills off the main thread, and the tests that tap a position need its items
        // first.
        waitFor { activity.gvGallery.adapter.count > 0 }
        return activity
    }

    private fun openViewer(position: Int = 0) = open().apply {
        // A null view is enough: performItemClick hands the position and id on to the grid's item
        // click listener.
        gvGallery.performItemClick(null, position, position.toLong())
        waitFor { viewerScreen.visibility == View.VISIBLE }
    }

    private fun openCrop() = openViewer().apply {
        ibCrop.performClick()
        waitFor { cropScreen.visibility == View.VISIBLE && cropImageView.drawable != null }
    }

    private fun bytes(asset: AssetPreview) = app.assets.open(asset.filePath).readBytes()

    private fun colorOf(bitmap: Bitmap?) = bitmap!!.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Takes the next started activity, checks that it is a chooser, and pulls the EXTRA_STREAM uri
     * out of the intent it wraps. Reading nextStartedActivity consumes that entry.
     */
    private fun sharedStream(activity: MainActivity): Uri {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    /**
     * The system wallpaper as held by Robolectric's WallpaperManager shadow; null until something
     * sets one.
     */
    private fun wallpaper() = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)

    @Test
    fun gridAndPagerHoldTheWallpapers() {
        val activity = open()
        val names = app.assets.list("fullsize")!!.toSet()
        val gallery = activity.gvGallery.adapter as GalleryAdapter
        val pager = activity.viewPager.adapter as ImagesAdapter
        // The comparison is by set, so order is not checked. The first names.size items of each
        // adapter must hold every name in assets' fullsize folder.
        assertEquals(names, names.indices.map { gallery.getItem(it).fileName }.toSet())
        assertEquals(names, names.indices.map { pager.getItem(it).fileName }.toSet())
    }

    @Test
    fun gridTapOpensViewerAndBackStepsOut() {
        val activity = openViewer(2)
        val gallery = activity.gvGallery.adapter as GalleryAdapter
        assertEquals(View.GONE, activity.mainScreen.visibility)
        assertEquals(gallery.getItem(2).fileName, activity.curAsset.fileName)
        // Paging the viewer moves curAsset too, so curAsset follows the pager and not just the
        // grid tap.
        activity.viewPager.currentItem = 3
        assertEquals(gallery.getItem(3).fileName, activity.curAsset.fileName)

        activity.ibCrop.performClick()
        waitFor { activity.cropScreen.visibility == View.VISIBLE }
        // Each back press leaves one screen: crop to viewer, viewer to grid, and then the activity
        // finishes.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.viewerScreen.visibility)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.mainScreen.visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gridTapOpensViewerWhenNoInterstitialLoads() {
        // With no active network the interstitial cannot load, yet the tap must still open the
        // viewer.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(View.GONE, openViewer(1).mainScreen.visibility)
    }

    @Test
    fun setAsWallpaperPastRewardedAd() {
        val activity = openViewer(1)
        activity.ibSetAsWallpaper.performClick()
        // Accepts the dialog the button opens; the wallpaper is only looked for after that.
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor { wallpaper() != null }
        val asset = BitmapFactory.decodeStream(app.assets.open(activity.curAsset.filePath))
        assertEquals(colorOf(asset), colorOf(wallpaper()))
    }

    @Test
    fun saveToGalleryAsksPermissionThenCopiesAsset() {
        val activity = openViewer(1)
        activity.ibSaveToGallery.performClick()
        // Without storage permission the button asks for it with request code 1 instead of saving.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(*storage)
        // The shadow does not answer permission requests itself, so the test grants them and
        // delivers the result with the same code.
        activity.onRequestPermissionsResult(1, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        val file = File(pictures, activity.curAsset.fileName)
        // The toast gives the path as copyFromAssetToGalleryAsync reports it, "Pictures/" plus the
        // file name.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.downloaded_to, "Pictures/" + file.name) }
        // Byte-for-byte equal, because the asset is copied and not re-encoded.
        assertArrayEquals(bytes(activity.curAsset), file.readBytes())
    }

    @Test
    fun shareSendsAssetThroughContentUri() {
        val activity = openViewer(3)
        activity.ibShare.performClick()
        val uri = sharedStream(activity)
        // Sharing goes through a content URI, and reading it back through the ContentResolver must
        // give the asset's bytes.
        assertEquals("content", uri.scheme)
        assertArrayEquals(bytes(activity.curAsset), app.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun cropLoadsCurrentAsset() {
        val activity = openCrop()
        assertEquals(View.GONE, activity.viewerScreen.visibility)
        val asset = BitmapFactory.decodeStream(app.assets.open(activity.curAsset.filePath))
        // The crop view's centre pixel must match the current asset's, which shows the view was
        // loaded with that asset.
        assertEquals(colorOf(asset), colorOf(activity.cropImageView.croppedBitmap))
    }

    @Test
    fun setCroppedAsWallpaper() {
        val activity = openCrop()
        activity.ibCropSetAsWallpaper.performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor { wallpaper() != null }
        assertEquals(colorOf(activity.cropImageView.croppedBitmap), colorOf(wallpaper()))
    }

    @Test
    fun saveCroppedAsksPermissionThenWritesJpeg() {
        val activity = openCrop()
        activity.ibCropSaveToGallery.performClick()
        // Saving from the crop screen asks with request code 2, which keeps its result apart from
        // the viewer's code 1.
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)

        shadowOf(app).grantPermissions(*storage)
        activity.onRequestPermissionsResult(2, storage, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The crop is saved under the asset's base name plus "_crop.JPEG"; for example, a.png
        // becomes a_crop.JPEG.
        val file = File(pictures, activity.curAsset.fileName.substringBeforeLast('.') + "_crop.JPEG")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.downloaded_to, "Pictures/" + file.name) }
        // Decoded from the saved file, since the file is a newly encoded image rather than a copy
        // of the asset.
        assertEquals(colorOf(activity.cropImageView.croppedBitmap), colorOf(BitmapFactory.decodeFile(file.path)))
    }

    @Test
    fun shareCroppedSendsCacheJpeg() {
        val activity = openCrop()
        activity.ibCropShare.performClick()
        val uri = sharedStream(activity)
        // The crop is shared from a cache file named tmp.jpg.
        assertEquals("tmp.jpg", uri.lastPathSegment)
        val shared = BitmapFactory.decodeStream(app.contentResolver.openInputStream(uri))
        assertEquals(colorOf(activity.cropImageView.croppedBitmap), colorOf(shared))
    }

    @Test
    fun optionsMenuOpensSettings() {
        val activity = openViewer()
        activity.ibOptions.performClick()
        // Item 0 of the popup that the options button opens must start SettingsActivity.
        shadowOf(app).latestPopupWindow.contentView.findListView()!!.performItemClick(null, 0, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun interstitialGrantsActionWhenRewardedFailsToLoad() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(connectivity)
        val activeNetwork = connectivity.activeNetworkInfo
        // The activity is created while offline, so a rewarded load begun during create cannot
        // succeed.
        network.setActiveNetworkInfo(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // The network is back before the grid tap, so an interstitial can load for it.
        network.setActiveNetworkInfo(activeNetwork)
        val activity = loaded(controller.start().postCreate(null).resume().visible())
        activity.gvGallery.performItemClick(null, 0, 0)
        waitFor { activity.viewerScreen.visibility == View.VISIBLE }
        // A real interstitial covers the activity, which loads the next one when it resumes.
        controller.pause().resume()
        // Runs the work posted by the pause and resume, so the next interstitial load starts while
        // the network is still up.
        shadowOf(Looper.getMainLooper()).idle()
        // Offline again, so no rewarded ad can load when asked. The test expects setting the
        // wallpaper to be granted all the same, past the interstitial loaded earlier.
        network.setActiveNetworkInfo(null)

        activity.ibSetAsWallpaper.performClick()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitFor { wallpaper() != null }
    }
}
