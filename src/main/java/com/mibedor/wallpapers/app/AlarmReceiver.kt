/*
 * Each time this receiver's broadcast arrives, it sets a random image from a media-store folder as
 * the wallpaper. The folder's bucket name comes from the shared Prefs. It queries the image paths
 * in that bucket, picks one that differs from the last path saved in Prefs, saves that path, then
 * decodes the file and hands the bitmap to WallpaperManager. PaperApp must have created Prefs
 * before any broadcast arrives.
 */
package com.mibedor.wallpapers.app

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Log
import java.io.IOException

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "AlarmReceiver onReceive")



        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val projection = arrayOf(
                MediaStore.Images.Media.DATA
        )

        // Matches on the folder's display name only, so folders with the same name in different
        // locations are all included.
        val selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?"
        val selectionArgs = arrayOf(prefs.autoChangerFolderName)

        context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->

            Log.d(TAG, "${cursor.count} images in folder ${prefs.autoChangerFolderName}")

            val columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            val listOfImages = ArrayList<String>()

            while (cursor.moveToNext()) {

                val absolutePathOfImage = cursor.getString(columnIndexData)
                listOfImages.add(absolutePathOfImage)

            }

            // Needs at least two images, so the loop below has another path to pick when one of
            // them is the last image set.
            if (listOfImages.size > 1) {

                val lastImagePath = prefs.lastImagePath
                Log.d(TAG, "last path = $lastImagePath")

                var imagePath: String

                // Pick a random image other than the last one set
                do {
                    imagePath = listOfImages.random()
                    Log.d(TAG, "random path = $imagePath")
                } while (imagePath == lastImagePath)

                Log.d(TAG, "accepted path = $imagePath")
                // Saved before decoding, so a file that fails to decode still counts as the last
                // pick.
                prefs.lastImagePath = imagePath

                val wallpaperManager = WallpaperManager.getInstance(context)
                try {
                    Log.d(TAG, "trying to set wallpaper: $imagePath")
                    // A file that does not decode leaves the wallpaper as it is.
                    BitmapFactory.decodeFile(imagePath)?.let { wallpaperManager.setBitmap(it) }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                Log.d(TAG, "nothing to chose from in folder")
            }
        }
    }


}
