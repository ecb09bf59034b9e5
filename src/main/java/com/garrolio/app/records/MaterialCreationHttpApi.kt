/*
 * Creates client materials over HTTP in two phases. prepare opens a captured session, checks that
 * the account may manage materials and loads the site and beacon choices. create checks a draft
 * against those choices, posts it and reads it back through verify. The transport captured in
 * prepare travels inside MaterialPreparation and is reused by create and verify, so prepare must
 * run first. Failures after the POST may still have created the material, so they surface as
 * CreationUnconfirmed carrying whatever id was parsed.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.GeoBeaconsAccountApi
import com.garrolio.app.catalog.CatalogParser
import com.garrolio.app.catalog.ClientMaterial
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

class MaterialCreationHttpApi(private val api: GeoBeaconsAccountApi) : MaterialCreationApi {
    override suspend fun prepare(): MaterialPreparation {
        val transport = api.captureSession()
        val first = transport.json("/api/client/materials?page=1&pageSize=20")
        // Only an explicit true grants access, so a missing or false canManage both end in
        // ACCESS_DENIED before form options are fetched.
        if (first["canManage"]?.asBoolean != true) throw AccountException(AccountError.ACCESS_DENIED)
        val options = transport.json("/api/client/materials?resource=form-options", maxBytes = 4_194_304L)
        return MaterialPreparation(
            sites = options.prepareChoices("sites", "siteId", "name"),
            beacons = options.prepareChoices("beacons", "beaconId", "displayName"),
            transport = transport,
        )
    }

    override suspend fun create(preparation: MaterialPreparation, draft: MaterialDraft): ClientMaterial {
        // Every draft problem, including a site or beacon id not among the prepared choices, is
        // reported as INVALID_NAME and nothing is sent.
        if (!draft.valid()) throw RenameException(RenameFailure.INVALID_NAME)
        if (draft.siteId != null && preparation.sites.none { it.id == draft.siteId }) throw RenameException(RenameFailure.INVALID_NAME)
        if (draft.beaconId != null && preparation.beacons.none { it.id == draft.beaconId }) throw RenameException(RenameFailure.INVALID_NAME)
        val transport = preparation.transport ?: throw AccountException(AccountError.INVALID_RESPONSE)
        // Declared outside the try so the catch blocks can tell whether the POST yielded an id;
        // null means none was parsed.
        var id: String? = null
        return try {
            val body = JsonObject().apply {
                addProperty("name", draft.name.trim())
                addProperty("category", draft.category)
                // Blank reference and notes are sent as JSON null rather than empty strings;
                // verify applies the same trimming when comparing.
                addProperty("businessReference", draft.reference.trim().takeIf(String::isNotBlank))
                addProperty("notes", draft.notes.trim().takeIf(String::isNotBlank))
                addProperty("expectedSiteId", draft.siteId)
                addProperty("beaconId", draft.beaconId)
            }
            val created = transport.json("/api/client/materials", body, method = "POST")
            id = CatalogParser.material(created).id
            verify(preparation, id, draft)
        } catch (error: CancellationException) {
            throw error
        } catch (error: RenameException) {
            throw error
        } catch (error: AccountException) {
            // An expired session, or a refusal before anything was created, is reported as is;
            // otherwise the material may exist and the outcome is unconfirmed.
            if (error.reason == AccountError.SESSION_EXPIRED || (id == null && error.reason in setOf(AccountError.ACCESS_DENIED, AccountError.RATE_LIMITED))) throw error
            throw CreationUnconfirmed(id)
        } catch (error: Exception) {
            throw CreationUnconfirmed(id)
        }
    }

    override suspend fun verify(
        preparation: MaterialPreparation,
        id: String,
        draft: MaterialDraft,
    ): ClientMaterial {
        val transport = preparation.transport
            ?: throw AccountException(AccountError.INVALID_RESPONSE)
        val material = CatalogParser.material(
            transport.json(
                "/api/client/materials/${CatalogParser.requireId(id)}",
            ),
        )
        // Every field must equal the trimmed draft, so a draft name " Van keys " must come back as
        // "Van keys" and blank notes must come back as null.
        val matches = material.id == id &&
            material.name == draft.name.trim() &&
            material.category == draft.category &&
            material.reference == draft.reference.trim().takeIf(String::isNotBlank) &&
            material.notes == draft.notes.trim().takeIf(String::isNotBlank) &&
            material.expectedSiteId == draft.siteId &&
            material.association?.beaconId == draft.beaconId
        return if (matches) material else throw CreationUnconfirmed(id)
    }

    private fun JsonObject.prepareChoices(
        list: String,
        idKey: String,
        label: String,
    ): List<MaterialChoice> {
        // A missing array, a blank label or a malformed entry fails the whole preparation as
        // INVALID_RESPONSE; only hardwareId may be absent or JSON null.
        val items = getAsJsonArray(list)?.map { item ->
            val value = item.asJsonObject
            MaterialChoice(
                id = CatalogParser.requireId(value[idKey].asString),
                name = value[label].asString.takeIf(String::isNotBlank)
                    ?: throw AccountException(AccountError.INVALID_RESPONSE),
                detail = value["hardwareId"]?.takeUnless(JsonElement::isJsonNull)?.asString,
            )
        } ?: throw AccountException(AccountError.INVALID_RESPONSE)
        // Ids must be unique because create looks choices up by id alone.
        if (items.map(MaterialChoice::id).distinct().size != items.size) {
            throw AccountException(AccountError.INVALID_RESPONSE)
        }
        return items
    }
}
