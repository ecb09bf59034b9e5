/*
 * Holds one map point in degrees.
 */
package com.garrolio.app.beacons

data class MapCoordinate(
    val latitude: Double,
    val longitude: Double,
) {
    /**
     * Same rule as the beacon parser: in range, and not exactly (0.0, 0.0).
     */
    fun valid(): Boolean = latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
        !(latitude == 0.0 && longitude == 0.0)
}
