/*
 * Holds beacon groups read from a JSON response and maps each beacon to a group. Beacons with no
 * assignment, or with an assignment to a missing group, fall back to PRINCIPAL. parse checks the
 * whole payload and turns any malformed part into an INVALID_RESPONSE AccountException. filter and
 * sections both rely on groupId to narrow and bucket beacons.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

data class ClientBeaconGroups(
    val groups: List<ClientBeaconGroup>,
    val assignments: Map<String, String>
) {
    /**
     * For example, assignments {"b1" to "g9"} with no group "g9" makes b1 resolve to "principal".
     */
    fun groupId(beaconId: String): String = assignments[beaconId]?.takeIf { id ->
        groups.any { it.id == id }
    } ?: PRINCIPAL

    fun filter(beacons: List<ClientBeacon>, selected: Set<String>?): List<ClientBeacon> {
        // A null selection keeps every beacon, while an empty set drops them all.
        if (selected == null) return beacons
        return beacons.filter { groupId(it.id) in selected }
    }

    fun sections(
        beacons: List<ClientBeacon>,
        selected: Set<String>? = null
    ): List<BeaconGroupSection> {
        val beaconsByGroup = beacons.groupBy { groupId(it.id) }
        // Sections follow the order of groups, and empty non-principal groups still appear.
        return groups.asSequence()
            .filter { selected == null || it.id in selected }
            .map { BeaconGroupSection(it, beaconsByGroup[it.id].orEmpty()) }
            .filterNot { it.group.id == PRINCIPAL && it.beacons.isEmpty() }
            .toList()
    }

    companion object {
        const val PRINCIPAL = "principal"

        fun parse(json: JsonObject): ClientBeaconGroups = try {
            fun parseId(value: String): String {
                // Any id other than PRINCIPAL must parse as a UUID, and a failed parse is caught
                // below and reported as invalid.
                if (value != PRINCIPAL) UUID.fromString(value)
                return value
            }

            fun JsonObject.text(name: String): String {
                val value = get(name) ?: invalid()
                if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) invalid()
                return value.asString
            }

            val groups = (json.getAsJsonArray("groups") ?: invalid()).map { item: JsonElement ->
                val group = item.asJsonObject
                ClientBeaconGroup(
                    id = parseId(group.text("id")),
                    name = group.text("name").also { if (it.isBlank() || it.length > 80) invalid() },
                    color = group.text("color").also { if (!Regex("#[0-9a-fA-F]{6}").matches(it)) invalid() }
                )
            }
            // The payload must contain exactly one principal group and no duplicate ids.
            if (groups.count { it.id == PRINCIPAL } != 1 ||
                groups.map { it.id }.distinct().size != groups.size
            ) invalid()

            val assignments = buildMap {
                (json.getAsJsonObject("beaconGroups") ?: invalid()).entrySet().forEach {
                    // Keys must be UUIDs, but values are not checked against groups, since groupId
                    // handles unknown ids.
                    UUID.fromString(it.key)
                    val value = it.value
                    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) invalid()
                    put(
                        it.key,
                        parseId(
                            value.asString
                        )
                    )
                }
            }
            ClientBeaconGroups(groups, assignments)
        } catch (error: AccountException) {
            // Errors raised by invalid() pass through unchanged, and any other failure, such as a
            // bad cast, becomes INVALID_RESPONSE.
            throw error
        } catch (e: Exception) {
            invalid()
        }

        private fun invalid(): Nothing =
            throw AccountException(AccountError.INVALID_RESPONSE)
    }
}
