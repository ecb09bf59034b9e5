/*
 * Copies each location accuracy from BeaconRepository into the activity and refreshes runtime
 * status.
 */
package com.garrolio.app.ui

import com.garrolio.app.util.BeaconRepository

internal suspend fun MainActivity.collectLocationAccuracy() {
    BeaconRepository.locationAccuracyMeters.collect { accuracy ->
        locationAccuracyMeters = accuracy
        updateRuntimeStatus()
    }
}
