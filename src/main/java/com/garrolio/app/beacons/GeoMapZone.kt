/*
 * A site zone drawn on the map: a circle (center and radius) or a polygon. Gson sends it to the map
 * page as is, so the field names are the page's.
 */
package com.garrolio.app.beacons

data class GeoMapZone(
    val name: String,
    val center: MapCoordinate?,
    val radiusMeters: Double?,
    val polygon: List<MapCoordinate> = emptyList(),
)
