/*
 * Pairs one beacon group with the beacons listed under it.
 */
package com.garrolio.app.beacons

data class BeaconGroupSection(
    val group: ClientBeaconGroup,
    val beacons: List<ClientBeacon>,
)
