/*
 * Turns MainActivity.showDeviceDetails into a (LiveScanDevice) -> Unit callback that hands each
 * device object to the activity unchanged.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class ShowDeviceDetailsReference(private val activity: MainActivity) : (LiveScanDevice) -> Unit {
    override fun invoke(device: LiveScanDevice) {
        activity.showDeviceDetails(device)
    }
}
