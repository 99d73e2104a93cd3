// Stand-in for SimpleCropView (com.isseiaoki.simplecropview): only what this app calls.
package com.isseiaoki.simplecropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView
import com.isseiaoki.simplecropview.callback.LoadCallback
import java.io.IOException

/**
 * An ImageView that loads an image from a uri. There is no crop frame to drag, so the frame is
 * always the whole image.
 */
class CropImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    // Read from background threads, set on the main thread.
    @Volatile
    private var loadedBitmap: Bitmap? = null

    var compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG
        private set

    /**
     * The part of the loaded image under the crop frame, as a new bitmap.
     */
    val croppedBitmap: Bitmap
        get() {
            val loaded = loadedBitmap ?: throw IllegalStateException("No image loaded")
            return Bitmap.createBitmap(loaded, 0, 0, loaded.width, loaded.height)
        }

    fun setCompressFormat(format: Bitmap.CompressFormat) {
        compressFormat = format
    }

    fun load(uri: Uri?): LoadRequest {
        return LoadRequest(this, uri)
    }

    /**
     * Decodes the uri on a background thread; the result and the callback go to the main looper.
     */
    class LoadRequest(private val view: CropImageView, private val uri: Uri?) {

        fun execute(callback: LoadCallback) {
            val handler = Handler(Looper.getMainLooper())
            val thread = Thread {
                try {
                    val bitmap = decode()
                    handler.post {
                        view.loadedBitmap = bitmap
                        view.setImageBitmap(bitmap)
                        callback.onSuccess()
                    }
                } catch (e: Exception) {
                    handler.post { callback.onError(e) }
                }
            }
            thread.isDaemon = true
            thread.start()
        }

        private fun decode(): Bitmap {
            if (uri == null) throw IllegalArgumentException("Uri is null")
            val stream = view.context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Cannot open $uri")
            return stream.use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Cannot decode $uri")
        }
    }
}
