/*
 * Holds one gateway as an immutable value, grouping its identity, site, map position and latest
 * readings.
 */
package com.garrolio.app.catalog

import com.garrolio.app.beacons.MapCoordinate
import java.time.Instant

/**
 * Data class equality compares every field, so copies differ whenever any single reading differs.
 */
data class ClientGateway(
    val id: String,
    val publicId: Long?,
    val name: String,
    val externalId: String,
    val manufacturer: String?,
    val model: String?,
    val active: Boolean,
    val siteId: String?,
    val siteName: String?,
    val position: MapCoordinate?,
    val lastCommunicationAt: Instant?,
    val connectionStatus: String?,
    val battery: Int?,
    val batteryAt: Instant?,
    val provisioningState: String?,
    val simPhone: String?,
)
