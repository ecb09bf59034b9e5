/*
 * Holds one beacon's descriptive fields, communication status, readings and optional last known
 * position as an immutable value, with its location fields derived from that position by default.
 */
package com.garrolio.app.beacons

import java.time.Instant

/**
 * Defaults read earlier parameters, so omitting lastKnownPosition leaves lastLocationAt null and
 * hasLocationProof false, while bleSourceLabel copies sourceLabel unless it is given explicitly.
 */
data class ClientBeacon(
    val id: String,
    val name: String,
    val publicId: Long?,
    val category: String?,
    val brand: String?,
    val description: String?,
    val communication: BeaconCommunication,
    val lastCommunicationAt: Instant?,
    val sourceLabel: String?,
    val voltage: BeaconMeasurement?,
    val temperature: BeaconMeasurement?,
    val rssi: BeaconMeasurement?,
    val identity: String?,
    val lastKnownPosition: BeaconPosition? = null,
    val locationFreshness: GeographicFreshness = GeographicFreshness.UNKNOWN,
    val lastLocationAt: Instant? = lastKnownPosition?.detectedAt,
    val hasLocationProof: Boolean = lastKnownPosition != null,
    val bleSourceLabel: String? = sourceLabel,
)
