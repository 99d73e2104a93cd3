package com.mibedor.wallpapers.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A PagerAdapter whose pages are plain views; a page the pager destroys is handed back to getView
 * as convertView.
 */
abstract class ViewPagerAdapter : PagerAdapter() {
    private val recycledViews = mutableListOf<View>()

    abstract fun getView(convertView: View?, position: Int): View

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = getView(recycledViews.removeLastOrNull(), position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        recycledViews.add(view)
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
