/*
 * Loads and renames beacon, material, site and gateway records through a session captured from the
 * account API. details sends materials, sites and gateways to the catalog. For beacons it merges
 * the stored JSON details with an optional live overview row and a registry lookup of the linked
 * material. Renaming takes two calls: prepareRename reads the record and saves its name, a PATCH
 * payload and the session in a snapshot. rename later re-reads the record, treats any change since
 * the snapshot as a conflict, sends the PATCH and checks the name twice.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.GeoBeaconsAccountApi
import com.garrolio.app.beacons.BeaconCommunication
import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.GeographicFreshness
import com.garrolio.app.beacons.MapCoordinate
import com.garrolio.app.catalog.CatalogData
import com.garrolio.app.catalog.CatalogKey
import com.garrolio.app.catalog.CatalogParser
import com.garrolio.app.catalog.ClientMaterial
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Each public call captures a fresh session from the account API, except rename, which reuses the
 * session stored in its snapshot.
 */
class RecordHttpApi(private val api: GeoBeaconsAccountApi) : RecordApi {
    // Materials, sites and gateways come from the catalog; beacons are read directly.
    override suspend fun details(target: RecordTarget, force: Boolean): RecordData {
        // All requests in one details call share this captured session, including the live
        // overview and the registry lookup.
        val session = api.captureSession()
        when (target.kind) {
            RecordKind.MATERIAL -> {
                // With showLocation set, the material is read from its own endpoint rather than
                // the catalog, so its beacon position can be attached.
                if (target.showLocation) return materialLocation(session, target)
                return RecordData.Material(
                    session.catalog(CatalogKey.Material(target.id), force) as CatalogData.Material
                )
            }
            RecordKind.SITE -> return RecordData.Site(
                session.catalog(CatalogKey.Site(target.id), force) as CatalogData.Site
            )
            RecordKind.GATEWAY -> {
                val data = session.catalog(CatalogKey.Gateway(target.id), force) as CatalogData.Gateway
                // If the permission check fails with an ordinary account error, the gateway counts
                // as not manageable and its details are still returned.
                val canManage = session.optionalFetch { isManager(session) } == true
                return RecordData.Gateway(data.gateway, canManage)
            }
            else -> Unit
        }
        // Because path covers every kind without an else branch, only a beacon target gets past
        // the when to this point.
        val details = item(session.json(path(target)), target)
        // The active field must be present for the beacon to be classified as active or inactive.
        if (details["active"] == null) throw AccountException(AccountError.INVALID_RESPONSE)
        val active = details["active"].asBoolean
        // Only an active beacon is looked up in the live overview; a failed
        // lookup leaves the stored details usable.
        val live = if (active) session.optionalFetch { session.beacons().beacons.firstOrNull { it.id == target.id } } else null
        // A missing or non-object identity leaves it null, and identityText then returns null for
        // every key.
        val identity = details.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
        // Without a live row, a placeholder beacon is built from the stored details.
        val base = live ?: ClientBeacon(target.id, name(details, target), null, null, null,
            null, if (active) BeaconCommunication.UNKNOWN else BeaconCommunication.INACTIVE,
            null, null, null, null, null, null)
        // Stored details replace the name and descriptive fields even over a live row. For
        // example, an IBEACON identity with uuid U, major 1 and no minor becomes "U / 1".
        val merged = base.copy(
            name = name(details, target),
            publicId = details["publicId"]?.takeIf { !it.isJsonNull }?.asLong,
            category = details.text("category"),
            brand = details.text("brand"),
            description = details.text("description"),
            identity = when (identity.identityText("protocol")) {
                "EDDYSTONE_UID" -> identity.identityText("uid")
                "IBEACON" -> listOfNotNull(identity.identityText("uuid"), identity.identityText("major"),
                    identity.identityText("minor")).joinToString(" / ")
                else -> null
            })
        // The material linked to this beacon is found in the registry; the
        // response size is capped.
        var linked: ClientMaterial? = null
        // This flag separates "no linked material" from "registry could not be read".
        var materialsKnown = false
        try {
            linked = CatalogParser.registry(session.json(
                "/api/client/materials?resource=registry",
                maxBytes = 8L * 1024 * 1024)
            ).firstOrNull { it.association?.beaconId == target.id }
            materialsKnown = true
        } catch (error: AccountException) {
            // Only an expired session aborts the whole call. Any other registry error leaves
            // linked null and materialsKnown false.
            if (error.reason == AccountError.SESSION_EXPIRED) throw error
        }
        // The last flag is false only for an active beacon with no live row, for example after a
        // failed overview lookup. An inactive beacon always yields true.
        return RecordData.Beacon(merged, linked, materialsKnown, !(active && live == null))
    }

    /**
     * Both helpers turn a missing key or JSON null into null, and identityText also accepts a null
     * object.
     */
    private fun JsonObject.text(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject?.identityText(key: String) = this?.get(key)?.takeIf { !it.isJsonNull }?.asString

    private suspend fun materialLocation(
        session: GeoBeaconsAccountApi,
        target: RecordTarget
    ): RecordData.MaterialLocation {
        val material = CatalogParser.material(session.json(path(target)))
        // The returned material must be the requested one, otherwise the response is rejected.
        if (material.id != target.id) throw AccountException(AccountError.INVALID_RESPONSE)
        // With no association, or an inactive one, the location carries only the material.
        val association = material.association?.takeIf { it.active }
            ?: return RecordData.MaterialLocation(material)
        // A missing live row and an unavailable optional overview must remain
        // an uncertain absence rather than a fabricated unavailable location.
        val beacons = session.optionalFetch { session.beacons() }
        val beacon = beacons?.beacons?.firstOrNull { it.id == association.beaconId }
        // A position predating the current rental belongs to another lifecycle.
        val start = association.startsAt
        // A position is kept only if its coordinates are valid and it was detected no earlier than
        // the start. With a start of 10:00, a fix at 09:59 is dropped and one at 10:00 is kept.
        val position = beacon?.lastKnownPosition?.takeIf {
            MapCoordinate(it.latitude, it.longitude).valid() &&
                (start == null || !it.detectedAt.isBefore(start))
        }
        // The last flag is true when no position survived and the overview was missing or not
        // COMPLETE. A null overview also yields true.
        return RecordData.MaterialLocation(material, position,
            beacon?.locationFreshness ?: GeographicFreshness.UNKNOWN,
            position == null && beacons?.completeness != BeaconCompleteness.COMPLETE)
    }

    override suspend fun prepareRename(target: RecordTarget): RenameSnapshot {
        // Sites cannot be renamed.
        if (target.kind == RecordKind.SITE) throw RenameException(RenameFailure.DENIED)
        // This session goes into the snapshot, so rename talks to the same session that read the
        // record.
        val session = api.captureSession()
        val root: JsonObject = session.json(path(target))
        val details = item(root, target)
        // Snapshot the fields needed to send rename as a complete PATCH later.
        val payload = JsonObject()
        when (target.kind) {
            RecordKind.BEACON -> {
                val brand = details["brand"]?.takeIf { !it.isJsonNull }?.asString
                // Renaming requires one of these brand values; it is sent back
                // unchanged with the PATCH.
                if (brand !in listOf("Teltonika", "Beontag", "GeoBeacons"))
                    throw RenameException(RenameFailure.UNAVAILABLE)
                // brand is non-null here because null is not in the allowed list.
                payload.addProperty("brand", brand)
            }
            RecordKind.MATERIAL -> {
                if (root["canManage"]?.asBoolean != true)
                    throw RenameException(RenameFailure.DENIED)
                listOf("category", "businessReference", "notes", "expectedSiteId",
                    "updatedAt", "currentAssociation").forEach {
                    // All six fields must be present, even if they are JSON null, before any of
                    // them is copied.
                    if (!details.has(it)) throw AccountException(AccountError.INVALID_RESPONSE)
                }
                listOf("category", "businessReference", "notes", "expectedSiteId").forEach {
                    // deepCopy keeps the saved payload separate from the parsed response tree.
                    payload.add(it, details[it].deepCopy())
                }
                // Parsing rejects an updatedAt that is not an ISO instant.
                val updatedAt = details["updatedAt"].takeIf { !it.isJsonNull }?.asString
                    ?: throw AccountException(AccountError.INVALID_RESPONSE)
                Instant.parse(updatedAt)
                payload.addProperty("expectedUpdatedAt", updatedAt)
                // beaconId becomes JSON null when there is no association. Otherwise the
                // association must contain a beaconId.
                payload.add("beaconId", details["currentAssociation"].let {
                    if (it.isJsonNull) JsonNull.INSTANCE
                    else it.asJsonObject["beaconId"]?.deepCopy()
                        ?: throw AccountException(AccountError.INVALID_RESPONSE)
                })
            }
            // A gateway payload stays empty until rename adds the name.
            RecordKind.GATEWAY -> {
                // Permission is re-read from the server instead of trusted from cached data.
                if (!isManager(session)) throw RenameException(RenameFailure.DENIED)
            }
            else -> Unit
        }
        // The payload is stored as a string, and rename parses it back into a new object.
        return RenameSnapshot(target, name(details, target), payload.toString(), session)
    }

    override suspend fun rename(snapshot: RenameSnapshot, name: String): String {
        // Surrounding whitespace is dropped before validation, and this trimmed value is what gets
        // compared and sent.
        val newName = name.trim()
        if (!validRecordName(newName)) throw RenameException(RenameFailure.INVALID_NAME)
        // A snapshot without a session cannot be sent.
        val session = snapshot.transport
            ?: throw RenameException(RenameFailure.UNAVAILABLE)
        if (snapshot.target.kind == RecordKind.SITE) throw RenameException(RenameFailure.DENIED)
        // Cancellation is checked before each request, so a cancelled rename sends nothing more.
        coroutineContext.ensureActive()
        val current = item(session.json(path(snapshot.target)), snapshot.target)
        // If the record already has the new name, success is returned before any conflict check,
        // with no PATCH.
        if (name(current, snapshot.target) == newName) return newName
        // The PATCH is built from the saved snapshot; a stored name changed since
        // then is a conflict instead of a silent overwrite.
        val payload = JsonParser.parseString(snapshot.payload).asJsonObject
        val currentStoredName = name(current, snapshot.target)
        if (currentStoredName != snapshot.name)
            throw RenameException(RenameFailure.CONFLICT)
        // A material changed since the snapshot was prepared is a conflict.
        if (snapshot.target.kind == RecordKind.MATERIAL &&
            current["updatedAt"]?.asString != payload["expectedUpdatedAt"]?.asString)
            throw RenameException(RenameFailure.CONFLICT)
        // Brands are compared as JSON elements, so a missing brand now against the saved string
        // counts as a conflict.
        if (snapshot.target.kind == RecordKind.BEACON &&
            current["brand"] != payload["brand"])
            throw RenameException(RenameFailure.CONFLICT)
        // The key matches the one name() reads for this kind.
        payload.addProperty(if (snapshot.target.kind == RecordKind.BEACON) "displayName"
        else "name", newName)
        coroutineContext.ensureActive()
        val updated = session.json(path(snapshot.target), payload, method = "PATCH")
        // The PATCH response must already show the new name, otherwise it is an invalid response.
        if (name(item(updated, snapshot.target), snapshot.target) != newName)
            throw AccountException(AccountError.INVALID_RESPONSE)
        // The name is read back from the server before success is reported.
        val verified = session.json(path(snapshot.target))
        // A mismatch on the fresh read means another change landed after the PATCH, so it is
        // reported as a conflict.
        if (name(item(verified, snapshot.target), snapshot.target) != newName)
            throw RenameException(RenameFailure.CONFLICT)
        return newName
    }

    /**
     * A missing or false canManage means the caller is not a manager.
     */
    private suspend fun isManager(session: GeoBeaconsAccountApi): Boolean {
        // The materials endpoint reports the current backend permission.
        return session.json("/api/client/materials?page=1&pageSize=20")["canManage"]
            ?.asBoolean == true
    }

    /**
     * The when has no else branch, so a new kind must get its own endpoint here.
     */
    private fun path(target: RecordTarget) = when (target.kind) {
        RecordKind.BEACON -> "/api/client/beacons/${target.id}"
        RecordKind.MATERIAL -> "/api/client/materials/${target.id}"
        RecordKind.SITE -> "/api/client/sites/${target.id}"
        RecordKind.GATEWAY -> "/api/gateways/${target.id}"
    }

    private fun item(root: JsonObject, target: RecordTarget): JsonObject {
        // Every caller handles sites before reaching here, so in practice the else branches serve
        // gateways.
        val wrapper = when (target.kind) {
            RecordKind.BEACON -> "beacon"
            RecordKind.MATERIAL -> "material"
            else -> "gateway"
        }
        val item = root.getAsJsonObject(wrapper)
            ?: throw AccountException(AccountError.INVALID_RESPONSE)
        val idName = when (target.kind) {
            RecordKind.BEACON -> "beaconId"
            RecordKind.MATERIAL -> "materialId"
            else -> "id"
        }
        // The returned item must be the requested target.
        if (item[idName]?.asString != target.id)
            throw AccountException(AccountError.INVALID_RESPONSE)
        // The result is discarded; the call only makes a missing or blank name fail here.
        name(item, target)
        return item
    }

    /**
     * Beacons use displayName and the other kinds use name. A missing or blank value is an invalid
     * response.
     */
    private fun name(item: JsonObject, target: RecordTarget) =
        (item[if (target.kind == RecordKind.BEACON) "displayName" else "name"]?.asString
            ?.takeIf(String::isNotBlank)) ?: throw AccountException(AccountError.INVALID_RESPONSE)
}
