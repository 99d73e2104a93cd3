package com.mibedor.wallpapers

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Runs the main looper, its clock moving on, until the condition holds; background work such as
 * loaders and doAsync tasks gets the time it needs.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(100) {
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
