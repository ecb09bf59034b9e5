/*
 * Carries one beacon's inventory row: its identity, assigned site, and latest readings with the
 * instant each was taken.
 */
package com.garrolio.app.catalog

import com.garrolio.app.beacons.MapCoordinate
import java.time.Instant

/**
 * Only beaconId, name and lastLocation are required; every other value may be null.
 */
data class SiteInventoryItem(
    val beaconId: String,
    val name: String,
    val category: String?,
    val status: String?,
    val freshness: String?,
    val assignedSiteName: String?,
    val communicationAt: Instant?,
    val locationAt: Instant?,
    val battery: Double?,
    val batteryAt: Instant?,
    val temperature: Double?,
    val temperatureAt: Instant?,
    val position: MapCoordinate?,
    val lastLocation: String,
)
