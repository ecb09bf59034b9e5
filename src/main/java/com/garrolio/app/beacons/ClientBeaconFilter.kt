/*
 * Narrows a beacon list by a communication-status filter and then by a case-insensitive text
 * search, keeping the source order.
 */
package com.garrolio.app.beacons

import java.util.Locale

object ClientBeaconFilter {
    fun apply(
        source: List<ClientBeacon>,
        query: String,
        filter: BeaconFilter,
    ): List<ClientBeacon> {
        // The query is normalised once here, so each beacon's fields only need lowercasing before
        // the substring test.
        val trimmed = query.trim().lowercase(Locale.ROOT)
        return source.filter { beacon ->
            val status = beacon.communication
            val matchesFilter = when (filter) {
                BeaconFilter.ALL -> true
                BeaconFilter.RECENT -> status == BeaconCommunication.RECENT
                // OLD_OR_NONE accepts two statuses.
                BeaconFilter.OLD_OR_NONE ->
                    status == BeaconCommunication.OLD ||
                        status == BeaconCommunication.NONE
                BeaconFilter.UNKNOWN -> status == BeaconCommunication.UNKNOWN
            }
            if (!matchesFilter) {
                return@filter false
            }
            // A blank or whitespace-only query keeps every beacon that passed the status check.
            if (trimmed.isEmpty()) {
                return@filter true
            }
            // Null fields are dropped before matching, and a beacon with publicId 42 matches the
            // query "4".
            listOfNotNull(
                beacon.name,
                beacon.publicId?.toString(),
                beacon.brand,
                beacon.category,
                beacon.identity,
                beacon.description,
            ).any { value ->
                value.lowercase(Locale.ROOT).contains(trimmed)
            }
        }
    }
}
