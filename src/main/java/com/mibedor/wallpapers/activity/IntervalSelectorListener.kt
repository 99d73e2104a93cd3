/*
 * Maps the index picked in the interval dialog to its hour count in the activity's intervalHours,
 * then stores and displays it.
 */
package com.mibedor.wallpapers.activity

import android.content.DialogInterface

class IntervalSelectorListener(val activity: SettingsActivity): Function2<DialogInterface, Int, Unit> {
    override fun invoke(dialog: DialogInterface, index: Int) {
        activity.changerInterval = activity.intervalHours[index]
        activity.setIntervalText(activity.changerInterval)
    }
}
