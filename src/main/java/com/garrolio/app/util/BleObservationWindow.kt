/*
 * Folds a stream of BLE observations into one Beacon per MAC, all under one lock so scan callbacks
 * and readers can run on different threads. A repeat sighting keeps earlier fields unless the new
 * observation supplies them, and it accumulates RSSI min, max, sum and sample count. It also keeps
 * a bounded list of distinct advertisement variants. record and current return snapshots sorted by
 * strongest RSSI. drain hands back the snapshot and starts an empty window for the next batch.
 */
package com.garrolio.app.util

import com.garrolio.app.model.Beacon
import com.garrolio.app.model.BleAdvertisement
import com.garrolio.app.model.BleObservation

/**
 * maxAdvertisementVariants caps how many distinct advertisement signatures each beacon keeps, 8 by
 * default.
 */
class BleObservationWindow(
    private val maxAdvertisementVariants: Int = 8
) {
    private val lock = Any()
    /**
     * Insertion order is first-seen order; the sort is stable, so beacons with equal RSSI stay in
     * the order they first appeared.
     */
    private var beacons = LinkedHashMap<String, Beacon>()

    fun record(observation: BleObservation): List<Beacon> = synchronized(lock) {
        val previous = beacons[observation.mac]
        beacons[observation.mac] = merge(previous, observation)
        currentLocked()
    }

    fun current(): List<Beacon> = synchronized(lock) { currentLocked() }

    fun drain(): List<Beacon> = synchronized(lock) {
        val snapshot = currentLocked()
        beacons = LinkedHashMap()
        snapshot
    }

    fun clear() = synchronized(lock) {
        beacons.clear()
    }

    /**
     * Beacons with no RSSI sort as Int.MIN_VALUE and fall to the end: RSSI values -40, null and
     * -80 come out as -40, -80, null.
     */
    private fun currentLocked(): List<Beacon> = beacons.values.sortedByDescending { it.rssi ?: Int.MIN_VALUE }

    private fun merge(previous: Beacon?, observation: BleObservation): Beacon {
        val advertisements = mergeAdvertisements(
            existing = previous?.advertisements.orEmpty(),
            incoming = observation.advertisement
        )
        // RSSI values outside the valid range are treated as missing
        val advertisementRssi = observation.rssi
            ?.takeIf { it in MIN_VALID_RSSI..MAX_VALID_RSSI }

        // On a first sighting, first and last seen both take the observation time, and rssi stays
        // null if the reading was out of range.
        return if (previous == null) {
            Beacon(
                mac = observation.mac,
                name = observation.name,
                rssi = advertisementRssi,
                txPower = observation.txPower,
                beaconType = observation.beaconType,
                uuid = observation.uuid,
                major = observation.major,
                minor = observation.minor,
                eddystoneNamespace = observation.eddystoneNamespace,
                eddystoneInstance = observation.eddystoneInstance,
                eddystoneUrl = observation.eddystoneUrl,
                eddystoneBatteryMv = observation.eddystoneBatteryMv,
                eddystoneTemperatureC = observation.eddystoneTemperatureC,
                firstSeenMillis = observation.observedAtMillis,
                lastSeenMillis = observation.observedAtMillis,
                advertisements = advertisements
            )
        } else {
            // Each incoming non-null field replaces the stored one and null keeps it.
            // lastSeenMillis takes the max, so an out-of-order observation cannot move it
            // backwards.
            previous.copy(
                name = observation.name ?: previous.name,
                rssi = advertisementRssi ?: previous.rssi,
                txPower = observation.txPower ?: previous.txPower,
                // A TLM frame does not replace an already known UID type
                beaconType = if (
                    previous.beaconType == "Eddystone-UID" &&
                    observation.beaconType == "Eddystone-TLM"
                ) {
                    previous.beaconType
                } else {
                    observation.beaconType ?: previous.beaconType
                },
                uuid = observation.uuid ?: previous.uuid,
                major = observation.major ?: previous.major,
                minor = observation.minor ?: previous.minor,
                eddystoneNamespace = observation.eddystoneNamespace ?: previous.eddystoneNamespace,
                eddystoneInstance = observation.eddystoneInstance ?: previous.eddystoneInstance,
                eddystoneUrl = observation.eddystoneUrl ?: previous.eddystoneUrl,
                eddystoneBatteryMv = observation.eddystoneBatteryMv ?: previous.eddystoneBatteryMv,
                eddystoneTemperatureC = observation.eddystoneTemperatureC ?: previous.eddystoneTemperatureC,
                lastSeenMillis = maxOf(previous.lastSeenMillis, observation.observedAtMillis),
                detectionCount = previous.detectionCount + 1,
                rssiMin = if (advertisementRssi != null) {
                    // With stored min -70, a reading of -60 keeps -70 and a reading of -75 sets
                    // -75; a null min adopts the reading.
                    previous.rssiMin?.let { minOf(it, advertisementRssi) } ?: advertisementRssi
                } else {
                    previous.rssiMin
                },
                rssiMax = if (advertisementRssi != null) {
                    // If readings -50 and -60 arrive, the max stays -50; rejected or missing
                    // readings leave min, max, sum and sample count untouched.
                    previous.rssiMax?.let { maxOf(it, advertisementRssi) } ?: advertisementRssi
                } else {
                    previous.rssiMax
                },
                rssiSum = previous.rssiSum + (advertisementRssi?.toLong() ?: 0L),
                rssiSampleCount = previous.rssiSampleCount + if (advertisementRssi == null) 0 else 1,
                advertisements = advertisements
            )
        }
    }

    private fun mergeAdvertisements(
        existing: List<BleAdvertisement>,
        incoming: BleAdvertisement
    ): List<BleAdvertisement> {
        // Re-putting an existing signature replaces its value but keeps its original slot, so
        // eviction order follows when each variant first appeared.
        val vars = LinkedHashMap<String, BleAdvertisement>()
        existing.forEach { vars[it.signature()] = it }
        vars[incoming.signature()] = incoming
        // Drop the oldest variants beyond the limit
        while (vars.size > maxAdvertisementVariants) {
            // The earliest-inserted variant goes first: with the limit 8 and a ninth new
            // signature, the first stored one is dropped.
            val firstKey = vars.keys.first()
            vars.remove(firstKey)
        }
        return vars.values.toList()
    }

    private companion object {
        /**
         * Readings outside -127..-1, such as 0 or -128, count as missing.
         */
        private const val MIN_VALID_RSSI = -127
        private const val MAX_VALID_RSSI = -1
    }
}
