package com.mibedor.wallpapers.util

import android.content.Context
import android.content.res.AssetManager
import androidx.loader.content.AsyncTaskLoader

/**
 * Lists the images in an assets folder, off the main thread.
 */
class LoadImagesTask(context: Context, private val assets: AssetManager, private val folder: String) :
    AsyncTaskLoader<List<AssetPreview>>(context) {

    override fun loadInBackground(): List<AssetPreview> =
        assets.list(folder).orEmpty().map { AssetPreview(assets, folder, it) }
}
