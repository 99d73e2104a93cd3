/*
 * Events InterAdManager reports: ad about to show, failed load, closed.
 */
package com.mibedor.wallpapers.ads

interface InterCallback {
    fun onInterReadyToShow()

    fun onInterFailedToLoad()

    fun onInterClosed()
}
