/*
 * Wraps MainActivity.requestScanStart as a no-argument callback that holds the activity.
 */
package com.garrolio.app.ui

private class RequestScanStartReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestScanStart()
    }
}
