/*
 * Keeps at most one spinner progress dialog per activity in a cached field, plus a Handler for
 * subclasses.
 */
package com.mibedor.wallpapers.activity

import android.app.ProgressDialog
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.mibedor.wallpapers.R
import org.jetbrains.anko.progressDialog

abstract class MainBaseActivity : AppCompatActivity() {
	/**
	 * Handler() binds to the looper of whichever thread first reads this property.
	 */
	protected val handler: Handler by lazy { Handler() }
	private var progressDialog: ProgressDialog? = null
	
	private fun getProgress(): ProgressDialog {
		var dialog = progressDialog
		if (dialog == null) {
			dialog = progressDialog(R.string.wait_dialog_msg, R.string.wait_dialog_title) {
				isIndeterminate = true
				setProgressStyle(ProgressDialog.STYLE_SPINNER)
				setCanceledOnTouchOutside(false)
			}
			progressDialog = dialog
		}
		
		return dialog
	}
	
	protected fun dismissProgressDialog() {
		progressDialog?.dismiss()
		// Clearing the field makes the next getProgress build a new dialog.
		progressDialog = null
	}
	
	protected fun showProgressDialog() {
		// Dismissing first means each call replaces any open dialog with a freshly built one
		// instead of reusing it.
		dismissProgressDialog()
		getProgress().show()
	}
}
