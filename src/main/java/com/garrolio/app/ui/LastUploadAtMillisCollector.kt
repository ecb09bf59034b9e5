/*
 * FlowCollector that stores each emitted last-upload timestamp on the activity, then refreshes its
 * runtime status.
 */
package com.garrolio.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class LastUploadAtMillisCollector(
    private val activity: MainActivity,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.lastUploadAtMillis = value
        activity.updateRuntimeStatus()
    }
}
