/*
 * Runs a one-activity wallpaper browser that switches between three screens in a single layout (a
 * gallery grid, a full-size pager viewer and a crop editor) by toggling their visibility. A loader
 * reads the bundled asset previews and fills both adapters with the same list. Screen changes go
 * through an interstitial: the target is stored in destination and applied by showNextScreen from
 * the ad callbacks. Paid actions (set wallpaper, save to gallery, on the original or the cropped
 * image) are first offered in a dialog and recorded in curRewardedType, then performed by reward()
 * once a rewarded ad, or an interstitial in its place, has finished.
 */
package com.mibedor.wallpapers.activity

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.GalleryAdapter
import com.mibedor.wallpapers.adapter.ImagesAdapter
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.ads.RewardedCallback
import com.mibedor.wallpapers.app.Destination
import com.mibedor.wallpapers.app.RewardedType
import com.mibedor.wallpapers.app.TAG
import com.mibedor.wallpapers.util.AssetPreview
import com.mibedor.wallpapers.util.InterAdManager
import com.mibedor.wallpapers.util.LoadImagesTask
import com.mibedor.wallpapers.util.RewardedAdManager
import com.mibedor.wallpapers.util.copyFromAssetToCache
import com.mibedor.wallpapers.util.copyFromAssetToGalleryAsync
import com.mibedor.wallpapers.util.getCacheFileUri
import com.mibedor.wallpapers.util.getExternalPictureFile
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import com.mibedor.wallpapers.util.scanFile
import com.mibedor.wallpapers.util.shareAsset
import com.mibedor.wallpapers.util.shareImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class MainActivity : BaseActivity(), InterCallback, RewardedCallback, LoaderManager.LoaderCallbacks<List<AssetPreview>> {
    /**
     * Cache copy of the current asset, written by CropAssetTask; cachedAssetUri turns it into the
     * URI that the crop view loads.
     */
    private var file2Crop: File? = null

    /**
     * Screen that the next showNextScreen call will display; showNextScreen resets it to None, so
     * each stored target is applied only once.
     */
    private var destination = Destination.Main

    /**
     * Cropped bitmap captured when the user taps a crop action, so the image saved or set later
     * matches the crop at that moment.
     */
    private var croppedImageBitmap: Bitmap? = null

    /**
     * The action waiting for an ad to finish; reward() and the ad callbacks branch on it, and
     * every branch that runs an action resets it to None.
     */
    private var curRewardedType = RewardedType.None

    val interAdManager by lazy {
        InterAdManager(this, this)
    }

    val rewardedAdManager by lazy {
        RewardedAdManager(this, this)
    }

    private val galleryAdapter by lazy {
        GalleryAdapter(this)
    }

    private val pagerAdapter by lazy {
        ImagesAdapter(this)
    }

    /**
     * The setter ignores its value, so the layout is always activity_main.
     */
    override var layoutId: Int
        get() = R.layout.activity_main
        set(value) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // destination starts as Main, so this shows the gallery and hides the viewer and crop
        // screens.
        showNextScreen()

        // Pre-load from the start
        rewardedAdManager

        // Loader id 1 is handled by onCreateLoader and onLoadFinished below.
        LoaderManager.getInstance(this).initLoader(1, savedInstanceState, this)

        initMainScreen()

        initViewerScreen()

        initCropScreen()
    }

    private fun initMainScreen() {
        gvGallery.adapter = galleryAdapter
        // Both adapters hold the same list, so a grid position is also the pager index of that
        // image.
        gvGallery.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            viewPager.setCurrentItem(position, false)
            destination = Destination.Viewer
            curRewardedType = RewardedType.NextScreen

            // The progress dialog covers the wait for an ad that is not ready yet;
            // onInterReadyToShow or onInterFailedToLoad dismisses it.
            if (!interAdManager.isInterReady()) {
                showProgressDialog()
            }

            interAdManager.showInterstitial()
        }
    }

    private fun initViewerScreen() {
        viewPager.adapter = pagerAdapter

        ibBack.setOnClickListener {
            onBackPressed()
        }

        ibSetAsWallpaper.setOnClickListener {
            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetAsWallpaper)
        }

        ibSaveToGallery.setOnClickListener {
            // Request code 1 tells onRequestPermissionsResult to reopen the viewer's save dialog
            // once storage access is granted.
            if (!this@MainActivity.hasStoragePermissions()) {
                requestStoragePermission(1)
            } else {
                showSaveToGalleryOfferDialog()
            }
        }

        ibShare.setOnClickListener {
            shareAsset(this@MainActivity, curAsset)
        }

        ibCrop.setOnClickListener(CropClickListener(this))

        ibOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun initCropScreen() {
        cropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG)

        ibCropBack.setOnClickListener {
            onBackPressed()
        }

        ibCropSaveToGallery.setOnClickListener {
            // Request code 2 routes the permission result back to the cropped-image save dialog.
            if (!this@MainActivity.hasStoragePermissions()) {
                requestStoragePermission(2)
            } else {
                showSaveCroppedToGalleryOfferDialog()
            }
        }

        ibCropShare.setOnClickListener(CropShareClickListener(this))

        ibCropSetAsWallpaper.setOnClickListener {
            // The crop is captured on tap, before the dialog opens.
            croppedImageBitmap = cropImageView.croppedBitmap

            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetCroppedAsWallpaper)
        }

        ibCropOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun showOverflowMenu() {
        popupMenu.show()
    }

    /**
     * Built once on first use by PopupMenuFactory and then shared by the viewer and crop options
     * buttons.
     */
    private val popupMenu by lazy(PopupMenuFactory(this))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each code repeats the save flow that was interrupted by the permission request; a denial
        // does nothing further.
        when (requestCode) {
            1 -> {
                if (isStoragePermissionsGranted(requestCode, grantResults)) {
                    showSaveToGalleryOfferDialog()
                }
            }
            2 -> {
                if (isStoragePermissionsGranted(requestCode, grantResults)) {
                    showSaveCroppedToGalleryOfferDialog()
                }
            }
        }
    }

    /**
     * curRewardedType is set only when the user accepts, so a pending action exists only after the
     * user agrees to watch an ad; cancelling clears it.
     */
    private fun showOfferDialog(titleStrRes: Int, rewardedType: RewardedType) {
        alert(R.string.rewarded_required_msg, titleStrRes) {
            positiveButton(R.string.yes) {
                curRewardedType = rewardedType
                it.dismiss()

                if (!rewardedAdManager.isRewardedReady()) {
                    showProgressDialog()
                }

                rewardedAdManager.showRewarded()
            }

            negativeButton(R.string.cancel) {
                curRewardedType = RewardedType.None
                it.dismiss()
            }
        }.show()
    }

    private fun showSaveToGalleryOfferDialog() {
        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveToGallery)
    }

    private fun showSaveCroppedToGalleryOfferDialog() {
        // Captures the crop here as well, because this path can also be reached from the
        // permission result.
        croppedImageBitmap = cropImageView.croppedBitmap

        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveCroppedToGallery)
    }

    override fun onRewardedReadyToShow() {
        dismissProgressDialog()
    }

    override fun onRewarded() {
        dismissProgressDialog()

        reward()
    }

    /**
     * The interstitial stands in for the failed rewarded ad; curRewardedType still holds the
     * offered action, so onInterClosed runs reward() and the action is still granted.
     */
    override fun onRewardedFailedToLoad() {
        // Show ad for preloaded
        interAdManager.showInterstitial()
    }

    /**
     * Performs the pending action and clears it. Reached from onRewarded, from onInterClosed for
     * non-navigation actions, and from onInterReadyToShow for NextScreen. When the type is None,
     * as after a NextScreen reward, nothing happens.
     */
    private fun reward() {
        when (curRewardedType) {
            RewardedType.SetAsWallpaper -> {
                val wpManager = WallpaperManager.getInstance(applicationContext)

                try {
                    // use closes the asset stream even if setStream throws.
                    assets.open(curAsset.filePath).use { wpManager.setStream(it) }
                    Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this,
                            getString(R.string.error_occurred) + " " + e.message, Toast.LENGTH_SHORT).show()
                }

                curRewardedType = RewardedType.None
            }
            RewardedType.SaveToGallery -> {
                // curAsset indexes the pager adapter, so the save is skipped while the list is
                // still empty.
                if (pagerAdapter.count > 0) {
                    copyFromAssetToGalleryAsync(this, curAsset) {
                        Toast.makeText(this, getString(R.string.downloaded_to, it),
                                Toast.LENGTH_LONG).show()
                    }
                }

                curRewardedType = RewardedType.None
            }
            RewardedType.NextScreen -> {
                showNextScreenWithDelay()

                curRewardedType = RewardedType.None
            }
            RewardedType.SetCroppedAsWallpaper -> {
                val wpManager = WallpaperManager.getInstance(applicationContext)

                // Falls back to reading the crop view directly when no bitmap was captured.
                wpManager.setBitmap(croppedImageBitmap ?: cropImageView.croppedBitmap)

                Toast.makeText(this, R.string.set_as_wallpaper_success,
                        Toast.LENGTH_SHORT).show()

                curRewardedType = RewardedType.None
            }
            RewardedType.SaveCroppedToGallery -> {
                // With curAsset "sea.jpg", the name becomes "sea_crop.JPEG", because the enum's
                // string form is its name.
                val picFile = getExternalPictureFile(wallpaperFileName + "_crop." + Bitmap.CompressFormat.JPEG)
                if (picFile != null) {
                    // Compression and file writing run off the main thread; only the toasts are
                    // posted back with uiThread.
                    doAsync {
                        croppedImageBitmap?.let {
                            try {
                                FileOutputStream(picFile).use { os ->
                                    it.compress(Bitmap.CompressFormat.JPEG, 90, os)
                                    os.flush()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                uiThread {
                                    Toast.makeText(this@MainActivity,
                                            "Error saving cropped image: " + e.message, Toast.LENGTH_SHORT).show()
                                }
                                // Leaves the let block after a failed write, so the file is not
                                // scanned and no success toast appears.
                                return@let
                            }

                            // Registers the new file with the media scanner so it shows up in
                            // gallery apps.
                            scanFile(this@MainActivity, picFile.path)

                            uiThread {
                                Toast.makeText(this@MainActivity,
                                        getString(R.string.downloaded_to,
                                                Environment.DIRECTORY_PICTURES + "/" + picFile.name), Toast.LENGTH_SHORT).show()
                            }
                        }

                        if (croppedImageBitmap == null) {
                            uiThread {
                                Toast.makeText(this@MainActivity,
                                        "Error saving cropped image: cropped bitmap is null", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // The action is cleared as soon as the background save is scheduled, not when
                    // it completes.
                    curRewardedType = RewardedType.None
                } else {
                    alert("Failed to create external file").show()
                    curRewardedType = RewardedType.None
                }
            }
            else -> {
                // Unknown state
            }
        }
    }

    /**
     * Null until a crop has been started and the asset copied to the cache.
     */
    private val cachedAssetUri: Uri?
        get() {
            file2Crop?.let {
                return getCacheFileUri(this, it)
            }

            return null
        }

    /**
     * Asset file name without its last extension: "a.b.png" gives "a.b", and a name with no dot is
     * returned unchanged.
     */
    private val wallpaperFileName: String
        get() {
            var filename = curAsset.fileName
            val extPos = filename.lastIndexOf(".")
            if (extPos != -1) {
                filename = filename.substring(0, extPos)
            }

            return filename
        }

    /**
     * Applies the stored destination and then clears it, so a later call does nothing until a new
     * destination is set.
     */
    private fun showNextScreen() {
        when (destination) {
            Destination.None -> {
            }
            Destination.Main -> {
                mainScreen.visibility = View.VISIBLE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.GONE
            }
            Destination.Viewer -> {
                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.VISIBLE
                cropScreen.visibility = View.GONE
            }
            Destination.Crop -> {
                // The crop view loads the cached copy; CropLoadCallback ignores both success and
                // failure.
                cropImageView.load(cachedAssetUri).execute(CropLoadCallback())

                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.VISIBLE
            }
        }

        destination = Destination.None
    }

    /**
     * The image shown in the pager; it throws or misbehaves if read while the adapter is empty,
     * which is why reward() checks count first.
     */
    val curAsset: AssetPreview
        get() {
            return pagerAdapter.getItem(viewPager.currentItem)
        }

    override fun onInterReadyToShow() {
        Log.d(TAG, "onInterReadyToShow")

        dismissProgressDialog()

        // For navigation the screen switch starts as soon as the ad is ready, delayed by one
        // second in showNextScreenWithDelay; curRewardedType is then None, so onInterClosed does
        // nothing more.
        if (curRewardedType == RewardedType.NextScreen) {
            reward()
        }
    }

    override fun onInterFailedToLoad() {
        Log.d(TAG, "onInterFailedToLoad")

        dismissProgressDialog()

        // Navigation does not depend on the ad: the stored destination is shown at once. Other
        // actions only get a failure toast.
        if (curRewardedType == RewardedType.NextScreen) {
            curRewardedType = RewardedType.None
            showNextScreen()
        } else {
            Toast.makeText(this, R.string.rewarded_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onInterClosed() {
        // NextScreen is excluded because navigation was already started in onInterReadyToShow.
        if (curRewardedType != RewardedType.NextScreen) {
            reward()
        }
    }

    private fun showNextScreenWithDelay() {
        handler.postDelayed({ showNextScreen() }, 1000)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AssetPreview>> {
        // Reads previews from the "fullsize" asset folder; forceLoad starts the load right away.
        val task = LoadImagesTask(this, assets, "fullsize")
        task.forceLoad()

        Log.i(TAG, "onCreateLoader")

        return task
    }

    /**
     * The same list goes to both adapters so grid positions and pager pages stay aligned.
     */
    override fun onLoadFinished(loader: Loader<List<AssetPreview>>, data: List<AssetPreview>) {
        galleryAdapter.setImages(data)
        pagerAdapter.setImages(data)
    }

    override fun onLoaderReset(loader: Loader<List<AssetPreview>>) {

    }

    override fun onPause() {
        rewardedAdManager.onActivityPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Requests a new interstitial on every resume so one is ready for the next screen change.
        interAdManager.loadInterstitial()

        rewardedAdManager.onActivityResume()
    }

    override fun onDestroy() {
        rewardedAdManager.onActivityDestroy()
        super.onDestroy()
    }

    /**
     * Back moves one screen back through the stack (crop to viewer, viewer to gallery) without an
     * ad; only on the gallery does it use the default behaviour.
     */
    override fun onBackPressed() {
        if (mainScreen.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else if (viewerScreen.visibility == View.VISIBLE) {
            destination = Destination.Main
            showNextScreen()
        } else if (cropScreen.visibility == View.VISIBLE) {
            destination = Destination.Viewer
            showNextScreen()
        }
    }

    /**
     * Runs on a background thread: writes the current crop as JPEG at quality 90 to the given
     * cache file, then shares it through its cache URI. An IOException is logged and shown as a
     * toast on the UI thread.
     */
    internal class CropShareTask(private val outer: CropShareClickListener, private val picFile: File) : (AnkoAsyncContext<MainActivity>) -> Unit {
        override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
            try {
                val bitmap = outer.activity.cropImageView.croppedBitmap
                FileOutputStream(picFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }

                shareImage(outer.activity, getCacheFileUri(outer.activity, picFile))
            } catch (e: IOException) {
                Log.e(TAG, "error saving share crop", e)
                ctx.uiThread { Toast.makeText(it, it.getString(R.string.error_occurred) + " " + e.message, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Starts CropAssetTask off the main thread, because copying the asset to the cache can take
     * time.
     */
    internal class CropClickListener(val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.doAsync(task = CropAssetTask(this))
        }
    }

    /**
     * Copies the current asset to the cache and, if the copy worked, opens the crop screen through
     * the same interstitial flow as a gallery tap. If the copy returns null, nothing further
     * happens.
     */
    internal class CropAssetTask(private val outer: CropClickListener) : (AnkoAsyncContext<MainActivity>) -> Unit {
        override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
            val asset = outer.activity.curAsset
            val file = copyFromAssetToCache(outer.activity, asset)

            file?.let {
                // Assigned before the UI-thread block, so cachedAssetUri is set by the time
                // showNextScreen loads the crop view.
                outer.activity.file2Crop = it

                ctx.uiThread {
                    outer.activity.destination = Destination.Crop
                    outer.activity.curRewardedType = RewardedType.NextScreen

                    if (!outer.activity.interAdManager.isInterReady()) {
                        outer.activity.showProgressDialog()
                    }

                    outer.activity.interAdManager.showInterstitial()
                }
            }
        }
    }

    internal class CropLoadCallback : LoadCallback {
        override fun onSuccess() {}

        override fun onError(e: Throwable) {}
    }

    /**
     * Every share overwrites the same tmp.jpg in the cache directory.
     */
    internal class CropShareClickListener(val activity: MainActivity) : View.OnClickListener {
        private val picFile: File by lazy {
            File(activity.cacheDir, "tmp.jpg")
        }

        override fun onClick(v: View?) {
            activity.doAsync(task = CropShareTask(this, picFile))
        }
    }

    /**
     * Serves as the lazy initializer for popupMenu. The popup is always anchored to the viewer's
     * options button, even when it is opened from the crop screen.
     */
    internal class PopupMenuFactory(val activity: MainActivity) : () -> PopupMenu {
        override fun invoke(): PopupMenu {
            val popup = PopupMenu(activity, activity.ibOptions)
            popup.inflate(R.menu.main_menu)
            popup.setOnMenuItemClickListener(PopupMenuItemListener(this))
            return popup
        }

    }

    internal class PopupMenuItemListener(private val outer: PopupMenuFactory) : PopupMenu.OnMenuItemClickListener {
        /**
         * Returns true only for the settings item, which opens SettingsActivity; any other item is
         * left unhandled.
         */
        override fun onMenuItemClick(item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.settings -> {
                    outer.activity.startActivity<SettingsActivity>()
                    true
                }

                else -> false
            }
        }
    }
}
