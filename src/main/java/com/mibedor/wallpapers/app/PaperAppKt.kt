@file:JvmName("PaperAppKt")

package com.mibedor.wallpapers.app

const val TAG = "blabl"

/**
 * Resolved once, on first access; throws if PaperApp.onCreate has not run.
 */
val prefs: Prefs by lazy { PaperApp.prefs!! }
