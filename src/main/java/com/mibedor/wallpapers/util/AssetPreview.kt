package com.mibedor.wallpapers.util

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.mibedor.wallpapers.app.TAG
import java.io.IOException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AssetPreview(private val assetManager: AssetManager, private val folder: String, val fileName: String) {
    val filePath = "$folder/$fileName"
    private var imageBitmap: Bitmap? = null

    // Loaded from the assets on every access while the backing field is empty
    val imageDrawable: Drawable? = null
        get() {
            var drawable = field
            if (drawable == null) {
                try {
                    drawable = assetManager.open(filePath).use { Drawable.createFromStream(it, null) }
                } catch (ignored: IOException) {
                }
            }
            return drawable
        }

    /**
     * Once a decode succeeds, the cached bitmap is returned and size is ignored.
     */
    fun getImageBitmap(size: Int): Bitmap? {
        if (imageBitmap != null) return imageBitmap
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels. The asset is
        // opened again below because this stream has been read.
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, size, size)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        imageBitmap = assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }
        return imageBitmap
    }

    /**
     * Power of two that shrinks the image while both sides stay at least the requested size.
     * Example: 1600x1200 with 400 requested goes 1, 2 and stops, since 1200 / 4 = 300 < 400.
     * That decodes to 800x600.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // Images already within the requested size decode at full scale.
        if (height > reqHeight || width > reqWidth) {

            // Double inSampleSize while the next scale still keeps height and width at the requested size.
            while (height / (inSampleSize * 2) >= reqHeight
                    && width / (inSampleSize * 2) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        Log.d(TAG, "size = ${width} x $height, sample size = $inSampleSize")
        return inSampleSize
    }

    fun setBitmapTo(imageView: ImageView) {
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap)
        } else {
            // Decoding runs off the main thread; only setImageBitmap runs on the UI thread. If
            // decoding fails, the view gets null.
            doAsync {
                // Width is 0 before layout, so 400 is used instead.
                getImageBitmap(if (imageView.width == 0) 400 else imageView.width)
                uiThread {
                    imageView.setImageBitmap(imageBitmap)
                }
            }
        }
    }

    override fun toString(): String {
        return "[$fileName](filePath=$filePath);"
    }
}
