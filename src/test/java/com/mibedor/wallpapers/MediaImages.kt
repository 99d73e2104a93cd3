/*
 * A content provider registered under the MediaStore authority, so code that queries MediaStore
 * during tests sees the test's images. Each pair holds a path and a bucket name. query fills any
 * projection: the DATA column gets the path and every other column gets the bucket. A non-null
 * selection is never parsed; it only keeps rows whose bucket equals the first selection argument.
 */
package com.mibedor.wallpapers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * The device's MediaStore images: each image's path and bucket; a selection asks for one bucket.
 */
class MediaImages : ContentProvider() {
    val images = mutableListOf<Pair<String, String>>()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection)
        images.filter { selection == null || it.second == selectionArgs!![0] }.forEach { (path, bucket) ->
            cursor.addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) path else bucket })
        }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Robolectric creates the provider and registers it for MediaStore.AUTHORITY. The returned
         * instance is the one that queries reach, so tests add images to it.
         */
        fun install(): MediaImages = Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
    }
}
