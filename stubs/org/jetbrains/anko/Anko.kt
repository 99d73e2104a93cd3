// Stand-in for Anko Commons (org.jetbrains.anko): only what this app calls.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

// Daemon threads, so a pending task never keeps the process alive.
private val backgroundExecutor: ExecutorService by lazy {
    Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
}

/**
 * Posts f onto the main looper while the receiver is still reachable; false when it was collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

/**
 * Runs task on a background thread. A failure goes to exceptionHandler, or is logged when none
 * is given.
 */
fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = null,
        task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) {
                exceptionHandler(t)
            } else {
                Log.e("Anko", "doAsync task failed", t)
            }
        }
    }
}

/**
 * Wraps an android.app.AlertDialog.Builder; show() builds the dialog and shows it.
 */
class AlertBuilder(val ctx: Context) {
    val dialogBuilder = AlertDialog.Builder(ctx)

    fun positiveButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        dialogBuilder.setPositiveButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textRes: Int, onClicked: (DialogInterface) -> Unit) {
        dialogBuilder.setNegativeButton(textRes) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = dialogBuilder.show()
}

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    return alert(getText(message), title?.let { getText(it) }, init)
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val builder = AlertBuilder(this)
    builder.dialogBuilder.setMessage(message)
    if (title != null) {
        builder.dialogBuilder.setTitle(title)
    }
    if (init != null) {
        builder.init()
    }
    return builder
}

/**
 * Shows a list dialog; onClick gets the dialog and the index of the chosen item.
 */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
            .show()
}

/**
 * Builds a ProgressDialog without showing it; the caller shows it.
 */
fun Context.progressDialog(message: Int? = null, title: Int? = null, init: (ProgressDialog.() -> Unit)? = null): ProgressDialog {
    val dialog = ProgressDialog(this)
    if (message != null) {
        dialog.setMessage(getText(message))
    }
    if (title != null) {
        dialog.setTitle(title)
    }
    if (init != null) {
        dialog.init()
    }
    return dialog
}

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))
