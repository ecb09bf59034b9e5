/*
 * One point shown on the map, with its label, date text, optional source and freshness name.
 */
package com.garrolio.app.beacons

data class GeoMapMarker(
    val id: String,
    val name: String,
    val position: MapCoordinate,
    val date: String,
    val source: String?,
    val freshness: String = GeographicFreshness.UNKNOWN.name,
)
