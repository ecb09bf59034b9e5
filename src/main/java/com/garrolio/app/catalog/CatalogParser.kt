/*
 * Turns Gson objects from catalogue responses into typed catalogue models and rejects any response
 * that is out of shape. Each public entry point runs inside safely, so a Gson cast or parse
 * exception becomes the invalid-response error. Required fields go through required, count, array
 * and requireId, and any failure aborts the whole response. Optional fields go through text,
 * instant, number and coordinate, which return null instead of failing. Lists are mapped first and
 * then checked by unique on their identifier. The object keeps no state between calls.
 */
package com.garrolio.app.catalog

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.GeoMapZone
import com.garrolio.app.beacons.MapCoordinate
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import kotlin.math.abs

/**
 * Strict JSON parser for catalogue responses: any malformed required field,
 * duplicate identifier or identifier that is not a canonical UUID turns into
 * an [AccountException] with [AccountError.INVALID_RESPONSE].
 */
object CatalogParser {
    /**
     * Each element must be a JSON object, because asJsonObject throws otherwise. generatedAt uses
     * Instant.parse directly, so a malformed timestamp fails the whole response, while
     * completeness falls back to UNAVAILABLE.
     */
    fun sites(json: JsonObject): CatalogData.Sites = safely {
        val sites = json.array("sites").map { element ->
            element.asJsonObject.site()
        }.unique { it.id }
        CatalogData.Sites(
            sites = sites,
            generatedAt = Instant.parse(json.required("generatedAt")),
            completeness = json.completeness()
        )
    }

    fun inventory(json: JsonObject): CatalogData.Site = safely {
        val rows = json.array("rows").map { element ->
            val row = element.asJsonObject
            // This is parsed before the coordinates because they depend on it.
            val locationInstant = row.instant("lastLocationDetectedAt")
            // A position is only kept when its detection time is known.
            val coordinates = row.coordinate("latitude", "longitude")
                ?.takeIf { locationInstant != null }
            // A battery value outside 0..100, such as 120.0, becomes null rather than an error. A
            // missing lastLocation shows as a dash.
            SiteInventoryItem(
                beaconId = row.required("beaconId").apply { requireId(this) },
                name = row.required("displayName"),
                category = row.text("category"),
                status = row.text("status"),
                freshness = row.text("locationFreshness"),
                assignedSiteName = row.text("assignedSiteName"),
                communicationAt = row.instant("detectedAt"),
                locationAt = locationInstant,
                battery = row.number("batteryPercent")
                    ?.takeIf { it in 0.0..100.0 },
                batteryAt = row.instant("batteryMeasuredAt"),
                temperature = row.number("temperature"),
                temperatureAt = row.instant("temperatureMeasuredAt"),
                position = coordinates,
                lastLocation = row.text("lastLocation") ?: "—"
            )
        }.unique { it.beaconId }
        // A missing site object is invalid. A value that is not an object throws in
        // getAsJsonObject, and safely maps that to the same error.
        CatalogData.Site(
            site = json.getAsJsonObject("site")?.site() ?: invalid(),
            rows = rows,
            generatedAt = Instant.parse(json.required("generatedAt")),
            completeness = json.completeness()
        )
    }

    fun materials(json: JsonObject): CatalogData.Materials = safely {
        val pagination = json.getAsJsonObject("pagination") ?: invalid()
        val summary = json.getAsJsonObject("summary") ?: invalid()
        // count already rejects values that are absent or not whole numbers. The page size must
        // also be exactly 20, 50 or 100.
        val pageSize = pagination.count("pageSize")
            .takeIf { it in listOf(20, 50, 100) } ?: invalid()
        val page = pagination.count("page").takeIf { it >= 1 } ?: invalid()
        val items = json.array("materials").map { it.asJsonObject.materialItem() }
            .unique { it.id }
        // A page holding more items than its page size is rejected; for example, 21 items with
        // pageSize 20 fail.
        if (items.size > pageSize) invalid()
        // The summary totals are required counts. canManage is false when the key is absent.
        CatalogData.Materials(
            materials = items,
            total = summary.count("total"),
            withBeacon = summary.count("withBeacon"),
            withoutBeacon = summary.count("withoutBeacon"),
            resultTotal = pagination.count("total"),
            page = page,
            pageSize = pageSize,
            canManage = json["canManage"]?.asBoolean == true
        )
    }

    fun material(json: JsonObject): ClientMaterial = safely {
        (json.getAsJsonObject("material") ?: invalid()).materialItem()
    }

    /**
     * A repeated materialId anywhere in the list rejects the whole registry.
     */
    fun registry(json: JsonObject): List<ClientMaterial> = safely {
        json.array("materials").map { it.asJsonObject.materialItem() }.unique { it.id }
    }

    /**
     * No uniqueness check is made, so entries keep the order and repeats the response gives.
     */
    fun history(json: JsonObject): List<MaterialAssociation> = safely {
        json.array("history").map { it.asJsonObject.association() }
    }

    fun gateways(json: JsonObject): CatalogData.Gateways = safely {
        CatalogData.Gateways(
            gateways = json.array("gateways").map { it.asJsonObject.gatewayItem() }
                .unique { it.id }
        )
    }

    fun gateway(json: JsonObject): ClientGateway = safely {
        (json.getAsJsonObject("gateway") ?: invalid()).gatewayItem()
    }

    /**
     * Reads the circle or polygon geofence with the given id; any other shape,
     * an incomplete shape or an id absent from the response yields null.
     */
    fun zone(json: JsonObject, id: String): GeoMapZone? = safely {
        // Only the first geofence with a matching id is used. A missing geofences array is still
        // an error, not null.
        val geofence = json.array("geofences").map { it.asJsonObject }
            .firstOrNull { it.text("id") == id } ?: return@safely null
        // A missing or unknown type falls to the else branch and yields null.
        when (geofence.text("type")) {
            "CIRCLE" -> {
                val center = geofence.getAsJsonObject("center") ?: return@safely null
                val coordinate = center.coordinate("latitude", "longitude")
                    ?: return@safely null
                // A zero or negative radius yields no zone.
                val radius = geofence.number("radiusMeters")
                    ?.takeIf { it > 0.0 } ?: return@safely null
                GeoMapZone(geofence.text("name") ?: "Zone du site", coordinate, radius)
            }

            "POLYGON" -> {
                val points = geofence.array("points")
                val polygon = points.map {
                    it.asJsonObject.coordinate("latitude", "longitude")
                }.filterNotNull()
                // Every point must give a valid coordinate. For example, four points with one out
                // of range leave three, which does not match the four given, so the result is
                // null.
                if (polygon.size < 3 || polygon.size != points.size()) return@safely null
                GeoMapZone(geofence.text("name") ?: "Zone du site", null, null, polygon)
            }

            else -> null
        }
    }

    /**
     * The material id must be a canonical UUID, and expectedSiteId must be one too when present.
     * currentAssociation is read only when it is an object, but once read it is parsed strictly.
     */
    private fun JsonObject.materialItem() = ClientMaterial(
        id = required("materialId").apply { requireId(this) },
        publicId = long("publicId"),
        name = required("name"),
        category = text("category"),
        reference = text("businessReference"),
        notes = text("notes"),
        expectedSiteId = id("expectedSiteId"),
        expectedSiteName = text("expectedSiteName"),
        siteArchived = get("expectedSiteArchived")?.asBoolean == true,
        association = get("currentAssociation")?.takeIf(JsonElement::isJsonObject)
            ?.asJsonObject?.association(),
        photoVersion = get("photo")?.takeIf(JsonElement::isJsonObject)
            ?.asJsonObject?.text("version"),
        createdAt = instant("createdAt"),
        updatedAt = instant("updatedAt")
    )

    /**
     * beaconActive is required, so an association without it fails the enclosing response.
     */
    private fun JsonObject.association() = MaterialAssociation(
        beaconId = required("beaconId").apply { requireId(this) },
        beaconName = required("beaconDisplayName"),
        hardwareId = text("beaconHardwareId"),
        active = get("beaconActive")?.asBoolean ?: invalid(),
        startsAt = instant("startsAt"),
        endsAt = instant("endsAt"),
        provenance = text("provenance"),
        timePrecision = text("timePrecision"),
        endReason = text("endReason")
    )

    /**
     * expected is a required count. The other counts may be absent, but a present malformed value
     * is still invalid.
     */
    private fun JsonObject.site() = ClientSite(
        id = required("id").apply { requireId(this) },
        publicId = long("publicId"),
        name = required("name"),
        type = required("type"),
        geofenceId = id("geofenceId"),
        geofenceName = text("geofenceName"),
        geographicEvaluation = text("geographicEvaluation") ?: "UNKNOWN",
        expected = count("expected"),
        expectedLocated = optionalCount("expectedLocated"),
        present = optionalCount("present"),
        toVerify = optionalCount("toVerify"),
        missing = optionalCount("missing"),
        unknown = optionalCount("unknown"),
        unexpected = optionalCount("unexpected"),
        locatedInZone = optionalCount("locatedInZone"),
        lastActivityAt = instant("lastActivityAt")
    )

    /**
     * The battery is kept only when it is a whole number from 0 to 100 and batteryMeasuredAt
     * parses. For example, 87.5 gives null, and so does 87 with no measurement time.
     */
    private fun JsonObject.gatewayItem() = ClientGateway(
        id = required("id").apply { requireId(this) },
        publicId = long("publicId"),
        name = required("name"),
        externalId = required("externalId"),
        manufacturer = text("manufacturer"),
        model = text("modelKey"),
        active = get("active")?.asBoolean ?: invalid(),
        siteId = id("siteId"),
        siteName = text("siteName"),
        position = coordinate("fixedLatitude", "fixedLongitude"),
        lastCommunicationAt = instant("lastCommunicationAt"),
        connectionStatus = text("connectionStatus"),
        battery = number("batteryPercent")
            ?.takeIf { it in 0.0..100.0 && it % 1.0 == 0.0 && instant("batteryMeasuredAt") != null }
            ?.toInt(),
        batteryAt = instant("batteryMeasuredAt"),
        provisioningState = text("provisioningState"),
        simPhone = text("simPhoneNumber")
    )

    /**
     * An absent array is invalid, and a non-array value throws and reaches safely.
     */
    private fun JsonObject.array(key: String): JsonArray = getAsJsonArray(key)
        ?: invalid()

    /**
     * A missing latitude or longitude gives null. A pair that fails MapCoordinate.valid is also
     * dropped.
     */
    private fun JsonObject.coordinate(latitude: String, longitude: String): MapCoordinate? {
        val value = MapCoordinate(number(latitude) ?: return null, number(longitude) ?: return null)
        return value.takeIf(MapCoordinate::valid)
    }

    /**
     * Any value other than the two known strings, including a missing one, gives UNAVAILABLE.
     */
    private fun JsonObject.completeness(): BeaconCompleteness {
        return when (text("dataCompleteness")) {
            "COMPLETE" -> BeaconCompleteness.COMPLETE
            "PARTIAL" -> BeaconCompleteness.PARTIAL
            else -> BeaconCompleteness.UNAVAILABLE
        }
    }

    /**
     * Text that Instant.parse cannot read becomes null rather than an error, unlike the
     * generatedAt fields.
     */
    private fun JsonObject.instant(key: String): Instant? =
        text(key)?.let { value ->
            runCatching { Instant.parse(value) }.getOrNull()
        }

    /**
     * Absent keys and JSON null give null. Objects or arrays throw from asString and end up in
     * safely.
     */
    private fun JsonObject.text(key: String): String? =
        get(key)?.takeUnless(JsonElement::isJsonNull)?.asString

    /**
     * Blank strings, including whitespace-only ones, count as missing.
     */
    private fun JsonObject.required(key: String): String =
        text(key)?.takeIf { it.isNotBlank() } ?: invalid()

    /**
     * A present value must pass requireId, while an absent one stays null.
     */
    private fun JsonObject.id(key: String): String? =
        text(key)?.also { requireId(it) }

    /**
     * Gson's asDouble also reads numeric strings. Non-numeric values throw and give null, and the
     * abs check drops infinities and NaN.
     */
    private fun JsonObject.number(key: String): Double? = runCatching {
        get(key)?.asDouble?.takeIf { abs(it) <= Double.MAX_VALUE }
    }.getOrNull()

    /**
     * Non-negative whole numbers up to 2^53 - 1; anything else yields null.
     */
    private fun JsonObject.long(key: String): Long? =
        number(key)?.takeIf { it >= 0 && it % 1.0 == 0.0 && it <= 9_007_199_254_740_991.0 }?.toLong()

    /**
     * Absent or null gives null. Any other value must be a whole number from 0 to Int.MAX_VALUE,
     * so 3.5 or -1 makes the response invalid.
     */
    private fun JsonObject.optionalCount(key: String): Int? =
        when (get(key)) {
            null, is JsonNull -> null
            else -> number(key)
                ?.takeIf { it >= 0.0 && it <= Int.MAX_VALUE.toDouble() && it % 1.0 == 0.0 }
                ?.toInt()
                ?: invalid()
        }

    private fun JsonObject.count(key: String): Int = optionalCount(key) ?: invalid()

    /**
     * The UUID round trip is compared with the lowercased input, so uppercase ids pass. Short
     * forms that UUID.fromString accepts but prints padded do not match and are rejected.
     */
    fun requireId(value: String): String {
        if (!runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)) invalid()
        return value
    }

    /**
     * Keys are compared with equals. The same list is returned unchanged when no key repeats.
     */
    private fun <T, K> List<T>.unique(key: (T) -> K): List<T> {
        if (map(key).distinct().size != size) invalid()
        return this
    }

    /**
     * Because this is inline, callers can use return@safely. An AccountException is rethrown to
     * keep its error, and every other exception becomes INVALID_RESPONSE.
     */
    private inline fun <T> safely(block: () -> T): T = try {
        block()
    } catch (error: AccountException) {
        throw error
    } catch (error: Exception) {
        invalid()
    }

    /**
     * Its Nothing type lets it stand on the right of an elvis operator in any typed expression.
     */
    private fun invalid(): Nothing = throw AccountException(AccountError.INVALID_RESPONSE)
}
