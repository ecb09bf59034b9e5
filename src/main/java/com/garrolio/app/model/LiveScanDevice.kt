/*
 * Represents one device seen during a live scan, combining its beacon identity, signal readings
 * and advertisements. It adds three derived views: whether the device has a beacon identity, a
 * short identifier, and a text filter.
 */
package com.garrolio.app.model

data class LiveScanDevice(
    val sessionOrder: Long,
    val mac: String,
    val name: String?,
    val beaconType: String?,
    val txPower: Int?,
    val uuid: String?,
    val major: Int?,
    val minor: Int?,
    val eddystoneNamespace: String?,
    val eddystoneInstance: String?,
    val eddystoneUrl: String?,
    val eddystoneBatteryMv: Int?,
    val eddystoneTemperatureC: Double?,
    val firstSeenMillis: Long,
    val lastSeenMillis: Long,
    val detectionCount: Int,
    val latestRssi: Int?,
    val displayRssi: Double?,
    val advertisements: List<BleAdvertisement>,
) {
    /**
     * Only identity fields count here, so a device that reports only RSSI, txPower or Eddystone
     * telemetry stays unidentified.
     */
    val isIdentified: Boolean
        get() = beaconType != null ||
            uuid != null ||
            eddystoneNamespace != null ||
            eddystoneInstance != null ||
            eddystoneUrl != null

    val technicalIdentifier: String?
        get() = when {
            // A UUID takes priority over Eddystone fields, and a null major or minor is left out,
            // e.g. "u · 5" when minor is null.
            uuid != null -> listOfNotNull(uuid, major?.toString(), minor?.toString()).joinToString(" · ")
            eddystoneNamespace != null || eddystoneInstance != null -> {
                listOfNotNull(eddystoneNamespace, eddystoneInstance).joinToString(" · ")
            }
            eddystoneUrl != null -> eddystoneUrl
            else -> null
        }

    fun matches(query: String): Boolean {
        // A blank query matches every device; other queries match as case-insensitive substrings
        // of any non-null field.
        val value = query.trim().lowercase()
        if (value.isEmpty()) return true
        return listOfNotNull(
            mac,
            name,
            beaconType,
            uuid,
            major?.toString(),
            minor?.toString(),
            eddystoneNamespace,
            eddystoneInstance,
            eddystoneUrl,
        ).any { it.lowercase().contains(value) }
    }
}
