/*
 * Accumulates BLE observations into one record per MAC address for a live scan view. record merges
 * each observation into the stored device under a single lock. snapshot copies the devices in
 * first-seen order, and clear empties the map and restarts the order counter. Each merge keeps the
 * newest non-null value of every field, counts detections, smooths RSSI and keeps a bounded list
 * of distinct advertisements.
 */
package com.garrolio.app.util

import com.garrolio.app.model.BleAdvertisement
import com.garrolio.app.model.BleObservation
import com.garrolio.app.model.LiveScanDevice

class LiveScanSession(
    private val maxAdvertisementVariants: Int = 8,
    private val rssiSmoothingFactor: Double = 0.3
) {
    private val lock = Any()
    /**
     * Keyed by MAC, and insertion order makes snapshot list devices in the order they were first
     * seen.
     */
    private val devices = LinkedHashMap<String, LiveScanDevice>()
    /**
     * Given to each new MAC exactly once and guarded by lock, like devices.
     */
    private var nextOrder = 0L

    init {
        require(rssiSmoothingFactor in 0.0..1.0)
    }

    fun record(observation: BleObservation) = synchronized(lock) {
        // The read, merge and write all happen under one lock, so concurrent records for the same
        // MAC cannot lose a detection.
        devices[observation.mac] = merge(devices[observation.mac], observation)
    }

    fun snapshot(): List<LiveScanDevice> = synchronized(lock) { devices.values.toList() }

    fun clear() = synchronized(lock) {
        devices.clear()
        nextOrder = 0L
    }

    private fun merge(previous: LiveScanDevice?, observation: BleObservation): LiveScanDevice {
        // 超出有效范围的 RSSI 视为无读数
        val liveRssi = observation.rssi.takeIf { it in MIN_VALID_RSSI..MAX_VALID_RSSI }
        val variants = mergeAdvertisements(previous?.advertisements ?: emptyList(), observation.advertisement)
        return LiveScanDevice(
            sessionOrder = previous?.sessionOrder ?: nextOrder++,
            mac = observation.mac,
            name = observation.name ?: previous?.name,
            // 已识别为 Eddystone-UID 的设备收到 TLM 帧时保留 UID 类型
            beaconType = when {
                previous?.beaconType == "Eddystone-UID" && observation.beaconType == "Eddystone-TLM" -> previous.beaconType
                else -> observation.beaconType ?: previous?.beaconType
            },
            txPower = observation.txPower ?: previous?.txPower,
            uuid = observation.uuid ?: previous?.uuid,
            major = observation.major ?: previous?.major,
            minor = observation.minor ?: previous?.minor,
            eddystoneNamespace = observation.eddystoneNamespace ?: previous?.eddystoneNamespace,
            eddystoneInstance = observation.eddystoneInstance ?: previous?.eddystoneInstance,
            eddystoneUrl = observation.eddystoneUrl ?: previous?.eddystoneUrl,
            eddystoneBatteryMv = observation.eddystoneBatteryMv ?: previous?.eddystoneBatteryMv,
            eddystoneTemperatureC = observation.eddystoneTemperatureC ?: previous?.eddystoneTemperatureC,
            firstSeenMillis = previous?.firstSeenMillis ?: observation.observedAtMillis,
            lastSeenMillis = maxOf(previous?.lastSeenMillis ?: observation.observedAtMillis, observation.observedAtMillis),
            detectionCount = (previous?.detectionCount ?: 0) + 1,
            latestRssi = liveRssi ?: previous?.latestRssi,
            // 指数平滑后的显示 RSSI
            displayRssi = when {
                liveRssi == null -> previous?.displayRssi
                // The first valid reading is used as is. After that, with factor 0.3, a display of
                // -70 and a reading of -60 give -70 + 0.3 × 10 = -67.
                previous?.displayRssi == null -> liveRssi.toDouble()
                else -> previous.displayRssi + rssiSmoothingFactor * (liveRssi - previous.displayRssi)
            },
            advertisements = variants
        )
    }

    private fun mergeAdvertisements(
        existing: List<BleAdvertisement>,
        incoming: BleAdvertisement
    ): List<BleAdvertisement> {
        val variants = LinkedHashMap<String, BleAdvertisement>()
        existing.forEach { variants[it.signature()] = it }
        // A repeated signature replaces the stored advertisement but keeps its original position
        // in insertion order.
        variants[incoming.signature()] = incoming
        // 超出上限时丢弃最早的广播变体
        while (variants.size > maxAdvertisementVariants) {
            // With the default limit of 8, a ninth distinct signature evicts the one inserted
            // first.
            variants.remove(variants.keys.first())
        }
        return variants.values.toList()
    }

    private companion object {
        const val MIN_VALID_RSSI = -127
        const val MAX_VALID_RSSI = -1
    }
}
