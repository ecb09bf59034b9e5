/*
 * Wraps MainActivity.openBeacon as a (String) -> Unit callback that passes the beacon straight
 * through.
 */
package com.garrolio.app.ui

private class OpenBeaconReference(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(beacon: String) {
        activity.openBeacon(beacon)
    }
}
