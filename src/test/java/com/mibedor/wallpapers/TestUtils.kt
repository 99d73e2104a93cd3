package com.mibedor.wallpapers

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs the main looper, its clock moving on, until the condition holds; background work such as
 * loaders and doAsync tasks gets the time it needs.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met")
}

/**
 * Presses a button of the dialog shown last, once it shows, and runs what the press posted.
 */
fun pressDialogButton(which: Int) {
    waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps each authority's roots in a static cache, which would point a new test at the
 * cache folder of the test that first shared a file.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

fun View.findListView(): ListView? = when (this) {
    is ListView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findListView() }
    else -> null
}
