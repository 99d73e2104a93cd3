/*
 * Feeds AssetPreview drawables to an adapter view and reports 1000 positions whenever any previews
 * exist. Positions wrap around the preview list, so scrolling seems to loop. setImages replaces
 * the whole list and notifies the view to redraw.
 */
package com.mibedor.wallpapers.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.util.AssetPreview

class GalleryAdapter(context: Context) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    private val previews = mutableListOf<AssetPreview>()
    private val halfMaxValue = 500

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rootView = convertView
        val viewHolder: ViewHolder

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.item_gallery, parent, false)
            viewHolder = ViewHolder(rootView)
            rootView.tag = viewHolder
        } else {
            viewHolder = rootView.tag as ViewHolder
        }

        val item = getItem(position)
        // The image is cleared at once so a recycled view does not briefly show its old picture.
        // The new drawable is set by a runnable posted to the view's queue.
        viewHolder.ivPreview.setImageBitmap(null)
        viewHolder.ivPreview.post {
            viewHolder.ivPreview.setImageDrawable(item.imageDrawable)
        }

        return rootView!!
    }

    // Fixed large count; positions wrap around the previews in getItem
    override fun getCount(): Int = if(previews.size > 0) 1000 else 0

    /**
     * With 3 previews, position 7 maps to 7 % 3 = 1. When the list is empty the count is 0, so
     * this is not reached.
     */
    override fun getItem(position: Int) = previews[position % previews.size]

    override fun getItemId(position: Int) = position.toLong()

    fun setImages(images: List<AssetPreview>) {
        previews.clear()

        if (!images.isEmpty()) {
            previews.addAll(images)
        }

        // The notify call runs even when the new list is empty, which drops the count to 0.
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View) {
        val ivPreview = v.findViewById<ImageView>(R.id.ivPreview)!!
    }
}
