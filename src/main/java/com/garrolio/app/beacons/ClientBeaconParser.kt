/*
 * Turns the beacon listing JSON into a ClientBeaconOverview, and treats any structural problem as
 * an AccountException with INVALID_RESPONSE. parse walks the beacons array, checks the required
 * fields on every entry, skips inactive entries and builds each ClientBeacon from optional blocks.
 * Those blocks are read through small JsonObject helpers that return null when a value is missing
 * or malformed. latestMeasurement picks each reading by comparing timestamps across the telemetry
 * block and the last detection, and positions must pass range checks before they are kept.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID

internal object ClientBeaconParser {
    /**
     * Any exception other than AccountException, such as a Gson cast failure or a malformed UUID,
     * is caught below and turned into INVALID_RESPONSE, so callers only ever see AccountException
     * from this method.
     */
    fun parse(payload: JsonObject): ClientBeaconOverview = try {
        // Anything but a literal true rejects the whole payload, including a missing or JSON null
        // value.
        if (payload["registryAvailable"]?.asBoolean != true) invalid()
        // Unrecognised or missing values fall back to UNAVAILABLE rather than failing.
        val completeness = when (payload.text("dataCompleteness")) {
            "COMPLETE" -> BeaconCompleteness.COMPLETE
            "PARTIAL" -> BeaconCompleteness.PARTIAL
            else -> BeaconCompleteness.UNAVAILABLE
        }
        // Required fields are checked on every entry before the active filter, so an inactive
        // beacon with a bad id or a blank name still rejects the response.
        val beacons = (payload.getAsJsonArray("beacons") ?: invalid()).mapNotNull { item ->
            val value = item.asJsonObject
            // Parsed only to validate the format: a malformed id throws IllegalArgumentException,
            // which the outer catch maps to INVALID_RESPONSE, while the stored id is the raw
            // string read again below.
            UUID.fromString(value.text("beaconId") ?: invalid())
            val name = value.text("displayName")?.takeIf(String::isNotBlank) ?: invalid()
            val active = value["active"]?.asBoolean ?: invalid()
            if (!active) return@mapNotNull null
            val detection = value.obj("lastDetection")
            val knownPosition = value.obj("lastKnownPosition")
            val telemetry = value.obj("lastTelemetry")
            val identity = value.obj("identity")
            val publicId = value.number("publicId")?.toLong()
            val category = value.text("category")
            val brand = value.text("brand")
            val description = value.text("description")
            val communication = when (value.text("detectionStatus")) {
                "RECENTLY_LOCATED" -> BeaconCommunication.RECENT
                "NOT_RECENTLY_LOCATED" -> BeaconCommunication.OLD
                "INACTIVE" -> BeaconCommunication.INACTIVE
                "NO_DETECTION_AVAILABLE" -> BeaconCommunication.NONE
                else -> BeaconCommunication.UNKNOWN
            }
            // Prefers the explicit communication time and falls back to the detection's
            // detectedAt; either one is null when absent or unparseable.
            val communicationAt = value.instant("lastCommunicationAt")
                ?: detection?.instant("detectedAt")
            // The source block of the last detection wins over that of the last known position.
            val source = detection?.obj("source") ?: knownPosition?.obj("source")
            val sourceLabel = source?.text("label")
            // Each reading is the newer of up to two candidates, for example telemetry voltage at
            // 10:00 against detection voltage at 10:05 keeps the 10:05 value.
            val battery = latestMeasurement(telemetry, detection, "voltage")
            val temperature = latestMeasurement(telemetry, detection, "temperature")
            val signal = latestMeasurement(telemetry, detection, "rssi")
            // For IBEACON only the parts present are joined, so uuid U, major 5 and no minor give
            // "U / 5"; any other protocol than the two listed yields null.
            val identifier = when (identity?.text("protocol")) {
                "IBEACON" -> identity?.let {
                    listOfNotNull(it.text("uuid"), it.text("major"), it.text("minor"))
                        .joinToString(" / ")
                }
                "EDDYSTONE_UID" -> identity?.text("uid")
                else -> null
            }
            val lastKnown = knownPosition?.position()
            // Unknown or missing freshness labels map to UNKNOWN.
            val freshness = when (value.text("locationFreshness")) {
                "VU_TRÈS_RÉCEMMENT" -> GeographicFreshness.HOUR
                "VU_RÉCEMMENT" -> GeographicFreshness.DAY
                "PAS_VU_DEPUIS_PLUS_DE_24H" -> GeographicFreshness.STALE
                "JAMAIS_DÉTECTÉ" -> GeographicFreshness.NEVER
                else -> GeographicFreshness.UNKNOWN
            }
            // hasLocationProof only records that a lastKnownPosition object exists, even when
            // position() rejected its coordinates and lastKnown is null.
            ClientBeacon(
                id = value.text("beaconId") ?: invalid(),
                name = name,
                publicId = publicId,
                category = category,
                brand = brand,
                description = description,
                communication = communication,
                lastCommunicationAt = communicationAt,
                sourceLabel = sourceLabel,
                voltage = battery,
                temperature = temperature,
                rssi = signal,
                identity = identifier,
                lastKnownPosition = lastKnown,
                locationFreshness = freshness,
                lastLocationAt = knownPosition?.instant("detectedAt"),
                hasLocationProof = knownPosition != null,
                bleSourceLabel = detection?.obj("source")?.text("label"),
            )
        }
        // Two entries sharing a beaconId make the whole response invalid; only active beacons are
        // compared, since inactive ones were already dropped.
        if (beacons.distinctBy { it.id }.size != beacons.size) invalid()
        ClientBeaconOverview(beacons, completeness)
    } catch (error: AccountException) {
        throw error
    } catch (error: Exception) {
        invalid()
    }

    // Newest reading among the telemetry block and the last detection.
    private fun latestMeasurement(
        telemetry: JsonObject?,
        detection: JsonObject?,
        key: String,
    ): BeaconMeasurement? = listOfNotNull(
        telemetry?.obj(key)?.sample(),
        detection?.obj("telemetry")?.obj(key)?.sample()
            ?: detection?.number(key)?.sample(detection.text("detectedAt")),
    ).maxByOrNull(BeaconMeasurement::measuredAt)

    /**
     * JSON null counts as absent; a nested object or array makes asString throw, which parse turns
     * into INVALID_RESPONSE.
     */
    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * Non-numeric values, JSON null and NaN or infinite numbers all come back as null instead of
     * throwing.
     */
    private fun JsonObject.number(name: String): Double? = runCatching {
        get(name)?.takeUnless(JsonElement::isJsonNull)?.asDouble?.takeIf { it.isFinite() }
    }.getOrNull()

    /**
     * An unparseable ISO-8601 timestamp yields null rather than failing the beacon.
     */
    private fun JsonObject.instant(name: String): Instant? = text(name)?.let {
        runCatching { Instant.parse(it) }.getOrNull()
    }

    /**
     * Requires latitude, longitude and detectedAt; a point such as (91.0, 10.0) or exactly (0.0,
     * 0.0) yields null, and a radiusMeters that is zero or negative leaves the accuracy unset.
     */
    private fun JsonObject.position(): BeaconPosition? {
        val latitude = number("latitude") ?: return null
        val longitude = number("longitude") ?: return null
        val detectedAt = instant("detectedAt") ?: return null
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || latitude == 0.0 && longitude == 0.0) return null
        return BeaconPosition(
            latitude = latitude,
            longitude = longitude,
            detectedAt = detectedAt,
            radiusMeters = number("radiusMeters")?.takeIf { it > 0.0 },
            sourceLabel = obj("source")?.text("label"),
        )
    }

    /**
     * A reading without a parseable timestamp is dropped, because latestMeasurement orders
     * readings by measuredAt.
     */
    private fun Double.sample(value: String?): BeaconMeasurement? {
        val measuredAt = value?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        return BeaconMeasurement(this, measuredAt)
    }

    /**
     * Reads a block holding value and measuredAt.
     */
    private fun JsonObject.sample(): BeaconMeasurement? = number("value")?.sample(text("measuredAt"))

    /**
     * Every rejection in the parser goes through this single exception.
     */
    private fun invalid(): Nothing = throw AccountException(AccountError.INVALID_RESPONSE)
}
