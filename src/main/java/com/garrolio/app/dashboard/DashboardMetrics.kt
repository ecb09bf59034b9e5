/*
 * Bundles a beacon overview, its timestamp and geofence metrics, which may be absent.
 */
package com.garrolio.app.dashboard

import com.garrolio.app.beacons.ClientBeaconOverview
import java.time.Instant

data class DashboardMetrics(
    val overview: ClientBeaconOverview,
    val asOf: Instant,
    val geofences: List<GeofenceMetric>?,
)
