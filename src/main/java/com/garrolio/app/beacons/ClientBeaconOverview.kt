/*
 * Bundles beacons with completeness, materials, association availability and optional grouping.
 */
package com.garrolio.app.beacons

data class ClientBeaconOverview(
    val beacons: List<ClientBeacon>,
    val completeness: BeaconCompleteness,
    val materialsByBeacon: Map<String, String> = emptyMap(),
    val associationsAvailable: Boolean = false,
    val groups: ClientBeaconGroups? = null
)
