// Stands in for the account service's data store: one client's beacons, groups, sites, gateways and materials, seeded from seed.json.
package com.garrolio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A reply status with its reason, thrown by the handlers. */
class StubHttpError(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw StubHttpError(status, message)

/** Builds a JSON object; Instants become ISO-8601 UTC text, collections arrays, null JSON null. */
internal fun json(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (key, value) -> add(key, value.toJson()) } }

internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull.INSTANCE
    is JsonElement -> deepCopy()
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Instant -> JsonPrimitive(truncatedTo(ChronoUnit.MILLIS).toString())
    is Iterable<*> -> JsonArray().also { array -> forEach { array.add(it.toJson()) } }
    is Map<*, *> -> JsonObject().also { obj -> forEach { (key, value) -> obj.add(key.toString(), value.toJson()) } }
    else -> error("No JSON for ${this::class}")
}

internal fun JsonObject.text(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
internal fun JsonObject.double(key: String): Double? = get(key)?.takeUnless { it.isJsonNull }?.asDouble

class StubBeacon(
    val id: String,
    var name: String,
    val active: Boolean,
    val publicId: Long?,
    val category: String?,
    val brand: String?,
    val description: String?,
    val group: String,
    val hardwareId: String?,
    val identity: JsonObject,
) {
    var lastCommunicationAt: Instant? = null
    var detection: StubDetection? = null
    var position: StubPosition? = null
    /** Latest value and time of each reading (voltage, temperature, rssi). */
    val telemetry = mutableMapOf<String, Pair<Double, Instant>>()
}

class StubDetection(val at: Instant, val source: String, val readings: Map<String, Double>)
class StubPosition(val latitude: Double, val longitude: Double, val at: Instant, val radius: Double?, val source: String)
class StubSite(val id: String, val publicId: Long?, val name: String, val type: String, val zone: JsonObject?)

class StubAssociation(
    val beaconId: String,
    val startsAt: Instant,
    var endsAt: Instant? = null,
    var endReason: String? = null,
    val provenance: String = "MANUAL",
    val timePrecision: String = "EXACT",
)

class StubMaterial(
    val id: String,
    val publicId: Long,
    var name: String,
    var category: String,
    var reference: String?,
    var notes: String?,
    var expectedSiteId: String?,
    val photo: String?,
    val createdAt: Instant,
    var updatedAt: Instant,
    val associations: MutableList<StubAssociation>,
) {
    val current get() = associations.lastOrNull { it.endsAt == null }
}

class StubState(seed: JsonObject, private val now: () -> Instant = Instant::now) {
    val client: JsonObject = seed.getAsJsonObject("client")
    val login: JsonObject = seed.getAsJsonObject("login")
    val canManage get() = login["canManage"]?.asBoolean == true
    val groups: JsonArray = seed.getAsJsonArray("groups")
    val layout: JsonObject = seed.getAsJsonObject("dashboard")
    val sites: List<StubSite>
    val gateways: List<JsonObject>
    val beacons: List<StubBeacon>
    val materials: MutableList<StubMaterial>
    /** Every observation received by the account gateway or the guest relay, with "channel", "location" and "beaconId". */
    val detections: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** The client's mobile gateway: installationId to gatewayId. */
    var mobile: Pair<String, String>? = null

    init {
        val start = now()
        fun minutesAgo(value: Double) = start.minusSeconds((value * 60).toLong())
        sites = seed.getAsJsonArray("sites").map { it.asJsonObject }.map {
            StubSite(it.text("id")!!, it["publicId"]?.asLong, it.text("name")!!, it.text("type")!!, it.getAsJsonObject("zone"))
        }
        gateways = seed.getAsJsonArray("gateways").map { element ->
            element.asJsonObject.deepCopy().apply {
                val at = minutesAgo(remove("minutesAgo").asDouble)
                add("lastCommunicationAt", at.toJson())
                add("batteryMeasuredAt", at.toJson())
            }
        }
        beacons = seed.getAsJsonArray("beacons").map { it.asJsonObject }.map { item ->
            StubBeacon(
                item.text("beaconId")!!, item.text("displayName")!!, item["active"].asBoolean, item["publicId"]?.asLong,
                item.text("category"), item.text("brand"), item.text("description"), item.text("group")!!,
                item.text("hardwareId"), item.getAsJsonObject("identity"),
            ).apply {
                val seen = item["seen"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@apply
                val at = minutesAgo(seen["minutesAgo"].asDouble)
                val source = seen.text("by")?.let { id -> gateway(id)?.text("name") } ?: "Passerelle mobile"
                val readings = listOf("rssi", "voltage", "temperature").mapNotNull { key -> seen.double(key)?.let { key to it } }.toMap()
                lastCommunicationAt = at
                detection = StubDetection(at, source, readings)
                readings.forEach { (key, value) -> telemetry[key] = value to at }
                position = item["position"]?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                    StubPosition(it.double("latitude")!!, it.double("longitude")!!, at, it.double("radiusMeters"), source)
                }
            }
        }
        materials = seed.getAsJsonArray("materials").map { it.asJsonObject }.map { item ->
            fun daysAgo(key: String, from: JsonObject = item) = from.double(key)?.let { start.minus(Duration.ofMinutes((it * 1440).toLong())) }
            StubMaterial(
                item.text("materialId")!!, item["publicId"].asLong, item.text("name")!!, item.text("category")!!,
                item.text("businessReference"), item.text("notes"), item.text("expectedSiteId"), item.text("photo"),
                daysAgo("createdDaysAgo")!!, daysAgo("updatedDaysAgo")!!,
                item.getAsJsonArray("associations").map { it.asJsonObject }.map {
                    StubAssociation(it.text("beaconId")!!, daysAgo("startedDaysAgo", it)!!, daysAgo("endedDaysAgo", it), it.text("endReason"))
                }.toMutableList(),
            )
        }.toMutableList()
    }

    fun beacon(id: String?) = beacons.firstOrNull { it.id == id }
    fun site(id: String?) = sites.firstOrNull { it.id == id }
    fun gateway(id: String?) = gateways.firstOrNull { it.text("id") == id }
    fun material(id: String?) = materials.firstOrNull { it.id == id }
    fun materialOf(beacon: StubBeacon) = materials.firstOrNull { it.current?.beaconId == beacon.id }

    private fun age(at: Instant) = Duration.between(at, now())
    private fun fresh(at: Instant) = age(at) <= Duration.ofHours(24)

    fun freshness(at: Instant?) = when {
        at == null -> "JAMAIS_DÉTECTÉ"
        age(at) <= Duration.ofHours(1) -> "VU_TRÈS_RÉCEMMENT"
        fresh(at) -> "VU_RÉCEMMENT"
        else -> "PAS_VU_DEPUIS_PLUS_DE_24H"
    }

    private fun detectionStatus(beacon: StubBeacon) = beacon.lastCommunicationAt.let {
        when {
            !beacon.active -> "INACTIVE"
            it == null -> "NO_DETECTION_AVAILABLE"
            fresh(it) -> "RECENTLY_LOCATED"
            else -> "NOT_RECENTLY_LOCATED"
        }
    }

    /** Great-circle distance in metres. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Circle: within the radius; polygon: ray casting over latitude/longitude. */
    fun StubSite.contains(position: StubPosition): Boolean {
        val zone = zone ?: return false
        return when (zone.text("type")) {
            "CIRCLE" -> zone.getAsJsonObject("center").let {
                distance(position.latitude, position.longitude, it.double("latitude")!!, it.double("longitude")!!) <= zone.double("radiusMeters")!!
            }
            "POLYGON" -> {
                val points = zone.getAsJsonArray("points").map { it.asJsonObject.double("latitude")!! to it.asJsonObject.double("longitude")!! }
                var inside = false
                points.indices.forEach { i ->
                    val (yi, xi) = points[i]
                    val (yj, xj) = points[(i + points.size - 1) % points.size]
                    if ((yi > position.latitude) != (yj > position.latitude) &&
                        position.longitude < (xj - xi) * (position.latitude - yi) / (yj - yi) + xi
                    ) inside = !inside
                }
                inside
            }
            else -> false
        }
    }

    private fun batteryPercent(voltage: Double) = ((voltage - 2.2) / 0.8 * 100).roundToInt().coerceIn(0, 100)

    // ---- beacons and dashboard -------------------------------------------------------------

    fun beaconJson(beacon: StubBeacon) = json(
        "beaconId" to beacon.id, "displayName" to beacon.name, "active" to beacon.active, "publicId" to beacon.publicId,
        "category" to beacon.category, "brand" to beacon.brand, "description" to beacon.description,
        "detectionStatus" to detectionStatus(beacon), "lastCommunicationAt" to beacon.lastCommunicationAt,
        "locationFreshness" to freshness(beacon.position?.at), "identity" to beacon.identity,
        "lastDetection" to beacon.detection?.let { detection ->
            json(
                "detectedAt" to detection.at, "source" to json("label" to detection.source),
                "telemetry" to detection.readings.mapValues { json("value" to it.value, "measuredAt" to detection.at) },
            ).apply { detection.readings.forEach { (key, value) -> addProperty(key, value) } }
        },
        "lastTelemetry" to beacon.telemetry.mapValues { (_, reading) -> json("value" to reading.first, "measuredAt" to reading.second) },
        "lastKnownPosition" to beacon.position?.let {
            json(
                "latitude" to it.latitude, "longitude" to it.longitude, "detectedAt" to it.at,
                "radiusMeters" to it.radius, "source" to json("label" to it.source),
            )
        },
    )

    fun overview() = json("registryAvailable" to true, "dataCompleteness" to "COMPLETE", "beacons" to beacons.map(::beaconJson))

    fun beaconDetails(beacon: StubBeacon) = json(
        "beaconId" to beacon.id, "displayName" to beacon.name, "active" to beacon.active, "publicId" to beacon.publicId,
        "category" to beacon.category, "brand" to beacon.brand, "description" to beacon.description, "identity" to beacon.identity,
    )

    fun beaconGroups() = json("groups" to groups, "beaconGroups" to beacons.associate { it.id to it.group })

    private fun inZone(site: StubSite) = beacons.filter { beacon -> beacon.active && beacon.position?.let { site.contains(it) } == true }

    fun geofenceMetrics() = json(
        "overview" to overview(), "asOf" to now(),
        "geofences" to sites.filter { it.zone != null }.map { site ->
            val inside = inZone(site)
            json("id" to site.zone!!.text("id"), "name" to site.zone.text("name"), "beaconCount" to inside.size, "beacons" to inside.map { it.id })
        },
    )

    fun gatewayJson(gateway: JsonObject) = gateway.deepCopy().apply {
        val last = Instant.parse(text("lastCommunicationAt"))
        addProperty("connectionStatus", if (age(last) <= Duration.ofHours(1)) "ONLINE" else "OFFLINE")
        add("siteName", site(text("siteId"))?.name.toJson())
    }

    // ---- sites ------------------------------------------------------------------------------

    private fun expectedStatus(site: StubSite, beacon: StubBeacon): String {
        val position = beacon.position
        return when {
            site.zone == null || position == null -> "INCONNU"
            !site.contains(position) -> "MANQUANT"
            fresh(position.at) -> "PRESENT"
            else -> "A_VERIFIER"
        }
    }

    /** Rows for the beacons of materials expected here, then for other beacons located in the zone. */
    fun inventoryRows(site: StubSite): List<JsonObject> {
        val expected = materials.filter { it.expectedSiteId == site.id }
            .mapNotNull { material -> beacon(material.current?.beaconId)?.let { it to material } }
        val unexpected = inZone(site).filter { beacon -> expected.none { it.first == beacon } }.map { it to materialOf(it) }
        return expected.map { (beacon, material) -> row(beacon, material, expectedStatus(site, beacon)) } +
            unexpected.map { (beacon, material) -> row(beacon, material, "INATTENDU") }
    }

    private fun row(beacon: StubBeacon, material: StubMaterial?, status: String): JsonObject {
        val position = beacon.position
        val voltage = beacon.telemetry["voltage"]
        val temperature = beacon.telemetry["temperature"]
        return json(
            "beaconId" to beacon.id, "displayName" to beacon.name, "category" to (material?.category ?: beacon.category),
            "status" to status, "locationFreshness" to freshness(position?.at),
            "assignedSiteName" to site(material?.expectedSiteId)?.name, "detectedAt" to beacon.lastCommunicationAt,
            "lastLocationDetectedAt" to position?.at,
            "batteryPercent" to voltage?.let { batteryPercent(it.first) }, "batteryMeasuredAt" to voltage?.second,
            "temperature" to temperature?.first, "temperatureMeasuredAt" to temperature?.second,
            "latitude" to position?.latitude, "longitude" to position?.longitude,
            "lastLocation" to position?.let { at -> sites.firstOrNull { it.contains(at) }?.name ?: "Hors zone" },
        )
    }

    fun siteJson(site: StubSite): JsonObject {
        val expected = materials.filter { it.expectedSiteId == site.id }
        val statuses = inventoryRows(site).map { it.text("status") }
        val present = statuses.count { it == "PRESENT" }
        val toVerify = statuses.count { it == "A_VERIFIER" }
        val missing = statuses.count { it == "MANQUANT" }
        val inside = inZone(site)
        return json(
            "id" to site.id, "publicId" to site.publicId, "name" to site.name, "type" to site.type,
            "geofenceId" to site.zone?.text("id"), "geofenceName" to site.zone?.text("name"),
            "geographicEvaluation" to if (site.zone != null) "AVAILABLE" else "UNAVAILABLE",
            "expected" to expected.size,
            "expectedLocated" to expected.count { beacon(it.current?.beaconId)?.position != null },
            "present" to present, "toVerify" to toVerify, "missing" to missing,
            "unknown" to expected.size - present - toVerify - missing,
            "unexpected" to statuses.count { it == "INATTENDU" }, "locatedInZone" to inside.size,
            "lastActivityAt" to inside.mapNotNull { it.position?.at }.maxOrNull(),
        )
    }

    // ---- materials --------------------------------------------------------------------------

    fun associationJson(association: StubAssociation): JsonObject {
        val beacon = beacon(association.beaconId)
        return json(
            "beaconId" to association.beaconId, "beaconDisplayName" to beacon?.name, "beaconHardwareId" to beacon?.let(::hardwareId),
            "beaconActive" to (beacon?.active == true), "startsAt" to association.startsAt, "endsAt" to association.endsAt,
            "provenance" to association.provenance, "timePrecision" to association.timePrecision, "endReason" to association.endReason,
        )
    }

    fun hardwareId(beacon: StubBeacon): String? = beacon.hardwareId ?: beacon.identity.let {
        it.text("uid") ?: listOfNotNull(it.text("uuid"), it.text("major"), it.text("minor")).takeIf { parts -> parts.size == 3 }?.joinToString(":")
    }

    fun materialJson(material: StubMaterial) = json(
        "materialId" to material.id, "publicId" to material.publicId, "name" to material.name, "category" to material.category,
        "businessReference" to material.reference, "notes" to material.notes, "expectedSiteId" to material.expectedSiteId,
        "expectedSiteName" to site(material.expectedSiteId)?.name, "expectedSiteArchived" to false,
        "currentAssociation" to material.current?.let(::associationJson),
        "photo" to material.photo?.let { json("version" to it) }, "createdAt" to material.createdAt, "updatedAt" to material.updatedAt,
    )

    /** Beacons free for a new association: active and held by no material. */
    fun freeBeacons() = beacons.filter { it.active && materialOf(it) == null }

    private val categories = setOf("KEYS_ACCESS", "VEHICLE_TRAILER", "TOOLS_EQUIPMENT", "BAG_PORTABLE", "GOODS_PACKAGE", "OTHER")

    /** Validates and applies a creation (id == null) or a full update; 400 on bad input, 409 on conflicts. */
    fun saveMaterial(body: JsonObject, id: String? = null): StubMaterial {
        val existing = id?.let { material(it) ?: fail(404, "Matériel inconnu") }
        if (existing != null && body.text("expectedUpdatedAt") != existing.updatedAt.toJson().asString) fail(409, "Matériel modifié entre-temps")
        val name = body.text("name")?.trim()?.takeIf { it.length in 1..120 } ?: fail(400, "Nom invalide")
        val category = body.text("category")?.takeIf { it in categories } ?: fail(400, "Catégorie invalide")
        val reference = body.text("businessReference")?.trim()?.takeIf { it.isNotEmpty() }
        val notes = body.text("notes")?.trim()?.takeIf { it.isNotEmpty() }
        if ((reference?.length ?: 0) > 120 || (notes?.length ?: 0) > 500) fail(400, "Texte trop long")
        val siteId = body.text("expectedSiteId")?.also { site(it) ?: fail(400, "Site inconnu") }
        val beaconId = body.text("beaconId")?.also { beacon(it)?.takeIf(StubBeacon::active) ?: fail(400, "Balise inconnue") }
        if (beaconId != null && beaconId != existing?.current?.beaconId && materials.any { it.current?.beaconId == beaconId }) {
            fail(409, "Balise déjà associée")
        }
        val at = now()
        val material = existing ?: StubMaterial(
            UUID.randomUUID().toString(), (materials.maxOfOrNull { it.publicId } ?: 0) + 1, name, category,
            reference, notes, siteId, null, at, at, mutableListOf(),
        ).also { materials += it }
        material.name = name
        material.category = category
        material.reference = reference
        material.notes = notes
        material.expectedSiteId = siteId
        material.updatedAt = at
        if (material.current?.beaconId != beaconId) {
            material.current?.apply { endsAt = at; endReason = "UNLINKED" }
            if (beaconId != null) material.associations += StubAssociation(beaconId, at)
        }
        return material
    }

    // ---- detections -------------------------------------------------------------------------

    private fun compact(value: String?) = value?.replace("-", "")?.replace(":", "")?.lowercase()

    private fun matches(beacon: StubBeacon, observation: JsonObject): Boolean {
        val identity = beacon.identity
        val hardware = compact(observation.text("hardwareId"))
        return if (observation.has("uuid")) {
            identity.text("protocol") == "IBEACON" && compact(identity.text("uuid")) == compact(observation.text("uuid")) &&
                identity["major"]?.asInt == observation["major"]?.asInt && identity["minor"]?.asInt == observation["minor"]?.asInt
        } else {
            hardware != null && (hardware == compact(identity.text("uid")) || hardware == compact(beacon.hardwareId))
        }
    }

    /**
     * Records observations and moves the matching active beacons' last detection (and position when
     * the batch has a location) forward. Returns how many beacons got a position.
     */
    fun observe(channel: String, source: String, observations: JsonArray, location: JsonObject?): Int {
        val items = observations.map { element ->
            val item = element.asJsonObject
            val at = Instant.parse(item.text("observedAt") ?: fail(400, "observedAt manquant"))
            if (!item.has("uuid") && item.text("hardwareId") == null) fail(400, "Identifiant manquant")
            Triple(item, at, beacons.firstOrNull { it.active && matches(it, item) })
        }
        val latitude = location?.double("latitude")
        val longitude = location?.double("longitude")
        var positioned = 0
        items.forEach { (item, at, beacon) ->
            detections += item.deepCopy().apply {
                addProperty("channel", channel)
                add("location", location.toJson())
                add("beaconId", beacon?.id.toJson())
            }
            if (beacon == null) return@forEach
            if (beacon.lastCommunicationAt?.isAfter(at) != true) {
                val readings = item.double("rssi")?.let { mapOf("rssi" to it) }.orEmpty()
                beacon.lastCommunicationAt = at
                beacon.detection = StubDetection(at, source, readings)
                readings.forEach { (key, value) -> beacon.telemetry[key] = value to at }
            }
            if (latitude != null && longitude != null && beacon.position?.at?.isAfter(at) != true) {
                beacon.position = StubPosition(latitude, longitude, at, location.double("accuracy"), source)
                positioned++
            }
        }
        return positioned
    }
}
