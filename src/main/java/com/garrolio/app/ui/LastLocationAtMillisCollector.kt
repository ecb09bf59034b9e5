/*
 * Collector form of the same step: each emitted last-location timestamp is stored on the activity,
 * then runtime status refreshed.
 */
package com.garrolio.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class LastLocationAtMillisCollector(
    private val activity: MainActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.lastLocationAtMillis = value
        activity.updateRuntimeStatus()
    }
}
