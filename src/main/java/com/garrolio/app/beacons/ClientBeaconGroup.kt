/*
 * Names a beacon group and stores its color as a string.
 */
package com.garrolio.app.beacons

data class ClientBeaconGroup(
    val id: String,
    val name: String,
    val color: String,
)
