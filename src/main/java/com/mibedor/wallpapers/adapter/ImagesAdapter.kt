/*
 * Pager adapter that shows AssetPreview drawables in a TouchImageView. It uses the same
 * 1000-position wraparound as the gallery and logs each count, item and view request. setImages
 * replaces the list and notifies the pager.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.TAG
import com.mibedor.wallpapers.util.AssetPreview
import ooo.oxo.library.widget.TouchImageView

class ImagesAdapter(private val context: Context) : ViewPagerAdapter() {
    private val inflater = LayoutInflater.from(context)
    private val images = mutableListOf<AssetPreview>()

    override fun getCount(): Int {
        var count = if (images.isNotEmpty()) 1000 else 0
        Log.d(TAG, "getCount: $count")
        return count
    }

    fun getItem(position: Int): AssetPreview {
        Log.d(TAG, "getItem: $position")
        // With 4 images, position 999 maps to 999 % 4 = 3.
        return images[position % images.size]
    }

    override fun getView(convertView: View?, position: Int): View {
        Log.d(TAG, "getView: convert null ? ${convertView == null}")

        // With a null parent, the layout params of item_image's root element are not applied.
        val view = convertView ?: inflater.inflate(R.layout.item_image, null)
        val item = getItem(position)
        view.findViewById<TouchImageView>(R.id.image).setImageDrawable(item.imageDrawable)

        return view
    }

    fun setImages(items: List<AssetPreview>) {
        images.clear()

        if (items.isNotEmpty()) {
            images.addAll(items)
        }

        notifyDataSetChanged()
    }
}
