/*
 * Pairs a geofence's id and name with a count and its beacon strings.
 */
package com.garrolio.app.dashboard

data class GeofenceMetric(
    val id: String,
    val name: String,
    val count: Int,
    val beacons: List<String>,
)
