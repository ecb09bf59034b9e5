/*
 * Stores each last-upload timestamp from BeaconRepository on the activity, then refreshes the
 * runtime status.
 */
package com.garrolio.app.ui

import com.garrolio.app.util.BeaconRepository

internal suspend fun MainActivity.collectLastUploadAtMillis() {
    BeaconRepository.lastUploadAtMillis.collect { timestamp ->
        lastUploadAtMillis = timestamp
        updateRuntimeStatus()
    }
}
