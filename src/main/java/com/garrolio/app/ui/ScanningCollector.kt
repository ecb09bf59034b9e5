/*
 * Stores each scanning flag on the activity, leaves freeze mode when scanning stops, then redraws
 * the device list and runtime status.
 */
package com.garrolio.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ScanningCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.isScanning = value
        if (!value) activity.exitFreeze()
        activity.renderDevices()
        activity.updateRuntimeStatus()
    }
}
