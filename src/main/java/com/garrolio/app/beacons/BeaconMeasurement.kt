/*
 * Holds one numeric beacon reading with the instant it was measured.
 */
package com.garrolio.app.beacons

import java.time.Instant

data class BeaconMeasurement(
    val value: Double,
    val measuredAt: Instant,
)
