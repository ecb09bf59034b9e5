/*
 * Stores each last-location timestamp from BeaconRepository on the activity, then refreshes the
 * runtime status.
 */
package com.garrolio.app.ui

import com.garrolio.app.util.BeaconRepository

internal suspend fun MainActivity.collectLastLocationAtMillis() {
    BeaconRepository.lastLocationAtMillis.collect { timestamp ->
        lastLocationAtMillis = timestamp
        updateRuntimeStatus()
    }
}
