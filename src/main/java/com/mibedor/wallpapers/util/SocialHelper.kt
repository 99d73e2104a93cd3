/*
 * Shares wallpaper images and opens Play Store pages from an Activity. Sharing copies an asset to
 * the cache on a background thread, then on the UI thread either shows a toast when the copy
 * returns null or turns the file into a URI and launches a share chooser. Store helpers catch a
 * missing handler and only log it.
 */
package com.mibedor.wallpapers.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.app.ShareCompat
import com.mibedor.wallpapers.R
import java.io.File
import org.jetbrains.anko.doAsync

fun shareAsset(activity: Activity, asset: AssetPreview) {
    // The copy runs off the main thread, while the Toast and startActivity must run on the UI
    // thread, hence runOnUiThread.
    activity.doAsync {
        val cacheFile = copyFromAssetToCache(activity, asset)
        activity.runOnUiThread {
            if (cacheFile == null) {
                Toast.makeText(activity, "failed to copy file to cache", Toast.LENGTH_SHORT).show()
            } else {
                shareCacheImage(activity, cacheFile)
            }
        }
    }
}

fun shareCacheImage(activity: Activity, cacheFile: File) {
    shareImage(activity, getCacheFileUri(activity, cacheFile))
}

fun shareImage(activity: Activity, uri: Uri) {
    // The chooser carries FLAG_GRANT_READ_URI_PERMISSION so the chosen app can read the stream
    // URI; the share text is formatted with the package name.
    val intent = ShareCompat.IntentBuilder.from(activity)
        .setType("image/*")
        .setStream(uri)
        .setChooserTitle(activity.getString(R.string.share_via))
        .setSubject(activity.getString(R.string.app_name))
        .setText(activity.getString(R.string.share_text, activity.packageName))
        .createChooserIntent()
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    activity.startActivity(intent)
}

fun openAppInGp(activity: Activity, bundleId: String) {
    // Declared var so the web-URL intent can replace it when no app handles the market scheme.
    var intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("market://details?id=${bundleId}")
    }
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        // No store app available: fall back to the web page
        intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details?id=${bundleId}")
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}

fun moreApps(activity: Activity) {
    // The developer id comes from string resources, so the link changes without code edits.
    val developerId = activity.getString(R.string.gp_developer_id)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("https://play.google.com/store/apps/developer?id=${developerId}")
    }
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}
