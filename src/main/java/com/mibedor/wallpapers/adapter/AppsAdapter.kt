/*
 * Backs the start screen's ListView with a fixed list of 14 entries: the wallpaper entry, eleven
 * other apps, rate and more apps. getView recycles rows through a ViewHolder kept in the row's
 * tag. It binds the icon, title and subtitle by resource id, and shows the ad label on every row
 * except the GoToMain one. StartActivity reads the tapped position back through getItem to decide
 * the action.
 */
package com.mibedor.wallpapers.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.mibedor.wallpapers.R

class AppsAdapter(activity: Activity) : BaseAdapter() {
    private val inflater = LayoutInflater.from(activity)

    /**
     * Order matters because positions map straight to entries: index 0 is GoToMain, indexes 1 to
     * 11 are OpenAppInGp, and the last two are Rate and MoreApps, which keep the default bundleId
     * of 0.
     */
    private val apps: List<AppData> = listOf(
        AppData(R.mipmap.ic_launcher, R.string.app_name, R.string.view_wallpapers, AppAction.GoToMain),
        AppData(R.drawable.app_01_icon, R.string.app_01_title, R.string.app_01_subtitle, AppAction.OpenAppInGp, R.string.app_01_bundle),
        AppData(R.drawable.app_02_icon, R.string.app_02_title, R.string.app_02_subtitle, AppAction.OpenAppInGp, R.string.app_02_bundle),
        AppData(R.drawable.app_03_icon, R.string.app_03_title, R.string.app_03_subtitle, AppAction.OpenAppInGp, R.string.app_03_bundle),
        AppData(R.drawable.app_04_icon, R.string.app_04_title, R.string.app_04_subtitle, AppAction.OpenAppInGp, R.string.app_04_bundle),
        AppData(R.drawable.app_05_icon, R.string.app_05_title, R.string.app_05_subtitle, AppAction.OpenAppInGp, R.string.app_05_bundle),
        AppData(R.drawable.app_06_icon, R.string.app_06_title, R.string.app_06_subtitle, AppAction.OpenAppInGp, R.string.app_06_bundle),
        AppData(R.drawable.app_07_icon, R.string.app_07_title, R.string.app_07_subtitle, AppAction.OpenAppInGp, R.string.app_07_bundle),
        AppData(R.drawable.app_08_icon, R.string.app_08_title, R.string.app_08_subtitle, AppAction.OpenAppInGp, R.string.app_08_bundle),
        AppData(R.drawable.app_09_icon, R.string.app_09_title, R.string.app_09_subtitle, AppAction.OpenAppInGp, R.string.app_09_bundle),
        AppData(R.drawable.app_10_icon, R.string.app_10_title, R.string.app_10_subtitle, AppAction.OpenAppInGp, R.string.app_10_bundle),
        AppData(R.drawable.app_11_icon, R.string.app_11_title, R.string.app_11_subtitle, AppAction.OpenAppInGp, R.string.app_11_bundle),
        AppData(R.drawable.ic_rate, R.string.rate_title, R.string.rate_subtitle, AppAction.Rate),
        AppData(R.drawable.ic_more_apps, R.string.more_apps_title, R.string.more_apps_subtitle, AppAction.MoreApps)
    )

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rootView = convertView
        val viewHolder: ViewHolder

        // With no recycled row, a new one is inflated and its ViewHolder is stored in the tag, so
        // the findViewById lookups run once per inflated row.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.item_app, parent, false)
            viewHolder = ViewHolder(rootView)
            rootView.tag = viewHolder
        } else {
            // The cast assumes every convertView passed in was created by this adapter.
            viewHolder = rootView.tag as ViewHolder
        }

        val app = getItem(position)
        viewHolder.ivIcon.setImageResource(app.iconResId)
        viewHolder.tvTitle.setText(app.titleResId)
        viewHolder.tvSubtitle.setText(app.subtitleResId)

        // Both branches set visibility because a recycled row keeps the visibility left from the
        // entry it showed before.
        when (app.action) {
            AppAction.GoToMain -> viewHolder.tvAd.visibility = View.GONE
            else -> viewHolder.tvAd.visibility = View.VISIBLE
        }

        return rootView!!
    }

    override fun getCount() = apps.size

    /**
     * Positions outside 0 to 13 throw IndexOutOfBoundsException.
     */
    override fun getItem(position: Int) = apps[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * The !! calls throw when the row is built if item_app lacks any of these ids.
     */
    inner class ViewHolder(v: View) {
        val ivIcon = v.findViewById<ImageView>(R.id.ivIcon)!!
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)!!
        val tvSubtitle = v.findViewById<TextView>(R.id.tvSubtitle)!!
        val tvAd = v.findViewById<TextView>(R.id.tvAd)!!
    }
}
