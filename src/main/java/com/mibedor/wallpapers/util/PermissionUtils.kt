package com.mibedor.wallpapers.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

private val storagePermissions =
    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

fun hasStoragePermissions(activity: Activity) = storagePermissions.all {
    ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
}

@JvmName("activityHasStoragePermissions")
fun Activity.hasStoragePermissions() = hasStoragePermissions(this)

/**
 * The answer comes to the activity's onRequestPermissionsResult with this request code.
 */
fun requestStoragePermission(activity: Activity, requestCode: Int) =
    ActivityCompat.requestPermissions(activity, storagePermissions, requestCode)

@JvmName("activityRequestStoragePermission")
fun Activity.requestStoragePermission(requestCode: Int) = requestStoragePermission(this, requestCode)

/**
 * Every permission of the request was granted; the request code only tells the callers' requests
 * apart.
 */
@Suppress("UNUSED_PARAMETER")
fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray) =
    grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
