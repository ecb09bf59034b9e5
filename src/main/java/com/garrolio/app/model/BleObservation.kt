/*
 * Holds one sighting of a BLE device: address, optional name, signal strength, capture time and
 * advertisement, plus beacon fields that stay null unless given.
 */
package com.garrolio.app.model

/**
 * As a data class, two sightings are equal only when every field matches, observedAtMillis
 * included.
 */
data class BleObservation(
    val mac: String,
    val name: String?,
    val rssi: Int,
    val txPower: Int?,
    val observedAtMillis: Long,
    val advertisement: BleAdvertisement,
    // Optional beacon fields, null by default
    val beaconType: String? = null,
    val uuid: String? = null,
    val major: Int? = null,
    val minor: Int? = null,
    val eddystoneNamespace: String? = null,
    val eddystoneInstance: String? = null,
    val eddystoneUrl: String? = null,
    val eddystoneBatteryMv: Int? = null,
    val eddystoneTemperatureC: Double? = null
)
