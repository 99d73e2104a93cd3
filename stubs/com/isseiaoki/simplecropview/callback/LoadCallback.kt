// Stand-in for SimpleCropView (com.isseiaoki.simplecropview): only what this app calls.
package com.isseiaoki.simplecropview.callback

interface LoadCallback {
    fun onSuccess()

    fun onError(e: Throwable)
}
