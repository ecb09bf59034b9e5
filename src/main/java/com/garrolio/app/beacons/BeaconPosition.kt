/*
 * Holds a beacon's detected coordinates and time, with an optional radius in meters and a source
 * label.
 */
package com.garrolio.app.beacons

import java.time.Instant

data class BeaconPosition(
    val latitude: Double,
    val longitude: Double,
    val detectedAt: Instant,
    val radiusMeters: Double? = null,
    val sourceLabel: String? = null,
)
