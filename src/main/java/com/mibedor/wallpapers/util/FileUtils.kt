package com.mibedor.wallpapers.util

import android.app.Activity
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Returns the copy in the cache folder, or null when the copy failed.
 */
fun copyFromAssetToCache(activity: Activity, asset: AssetPreview): File? =
    copyAsset(activity, asset, File(activity.cacheDir, asset.fileName))

/**
 * Copies the asset into the public Pictures folder off the main thread and scans it; onCopied gets
 * where it went ("Pictures/<name>") on the main thread, and is not called when the copy failed.
 */
fun copyFromAssetToGalleryAsync(activity: Activity, asset: AssetPreview, onCopied: (String) -> Unit) {
    activity.doAsync {
        getExternalPictureFile(asset.fileName)?.let { copyAsset(activity, asset, it) }?.let { file ->
            scanFile(activity, file.path)
            uiThread { onCopied(Environment.DIRECTORY_PICTURES + "/" + file.name) }
        }
    }
}

private fun copyAsset(context: Context, asset: AssetPreview, target: File): File? = try {
    context.assets.open(asset.filePath).use { input ->
        target.outputStream().use { input.copyTo(it) }
    }
    target
} catch (e: IOException) {
    e.printStackTrace()
    null
}

/**
 * The content URI that the FileProvider gives other apps for a file in the cache folder.
 */
fun getCacheFileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

/**
 * A file in the public Pictures folder, or null when that folder can't be made.
 */
fun getExternalPictureFile(name: String): File? {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    return if (dir.isDirectory || dir.mkdirs()) File(dir, name) else null
}

/**
 * Makes a new file show up in gallery apps.
 */
fun scanFile(context: Context, path: String) {
    MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
}
