/*
 * Holds one scanned device's identity, its decoded beacon fields and running signal statistics,
 * together with the advertisements collected for it.
 */
package com.garrolio.app.model

data class Beacon(
    val mac: String,
    val name: String?,
    val rssi: Int?,
    val txPower: Int?,
    val beaconType: String? = null,
    val uuid: String? = null,
    val major: Int? = null,
    val minor: Int? = null,
    val eddystoneNamespace: String? = null,
    val eddystoneInstance: String? = null,
    val eddystoneUrl: String? = null,
    val eddystoneBatteryMv: Int? = null,
    val eddystoneTemperatureC: Double? = null,
    val firstSeenMillis: Long,
    val lastSeenMillis: Long,
    val detectionCount: Int = 1,
    val rssiMin: Int? = rssi,
    val rssiMax: Int? = rssi,
    val rssiSum: Long = rssi?.toLong() ?: 0L,
    val rssiSampleCount: Int = if (rssi == null) 0 else 1,
    val advertisements: List<BleAdvertisement> = emptyList()
) {
    /**
     * Mean of the summed RSSI samples, or null when none exist; a sum of -150 over 2 samples gives
     * -75.0. The constructor defaults seed min, max and sum from the first reading.
     */
    val rssiAverage: Double?
        get() = if (rssiSampleCount == 0) null else rssiSum.toDouble() / rssiSampleCount
}
