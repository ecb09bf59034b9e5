/*
 * Filters and sorts client sites, gateways and inventory items for the catalog lists. Each
 * function keeps the entries that pass every selected filter, where "ALL" turns that filter off,
 * and that also pass the shared free-text match. It then orders them by name with a French
 * collator.
 */
package com.garrolio.app.catalog

import java.text.Collator
import java.time.Duration
import java.time.Instant
import java.util.Locale

internal object CatalogFilters {
  private val french = Collator.getInstance(Locale.FRANCE)

  /**
   * A site is recent when its last activity is at most 24 hours before at, so activity exactly 24
   * hours old still counts. WATCH takes older activity, and NEVER takes sites with none.
   */
  fun sites(source: List<ClientSite>, query: String, filters: SiteFilters, at: Instant) =
    source
      .filter { site ->
        val recent = site.lastActivityAt?.let { Duration.between(it, at) <= Duration.ofHours(24) } == true
        (filters.type == "ALL" || filters.type == site.type) &&
          (filters.zone == "ALL" || (filters.zone == "WITH_ZONE") == (site.geofenceId != null)) &&
          (filters.activity == "ALL" || (filters.activity == "RECENT" && recent) || (filters.activity == "WATCH" && site.lastActivityAt != null && !recent) || (filters.activity == "NEVER" && site.lastActivityAt == null)) &&
          matches(query, site.name, site.publicId?.toString(), site.geofenceName)
      }
      .sortedWith(
        when (filters.sort) {
          "NAME_DESC" -> compareByDescending(french, ClientSite::name)
          "BLE_DESC" -> compareByDescending<ClientSite> { it.lastActivityAt }.thenBy(french, ClientSite::name)
          else -> compareBy(french, ClientSite::name)
        },
      )

  fun gateways(source: List<ClientGateway>, query: String, status: String) =
    source.filter { gateway ->
      (status == "ALL" || (status == "ACTIVE") == gateway.active) && matches(
        query,
        gateway.name,
        gateway.publicId?.toString(),
        gateway.externalId,
        gateway.siteName,
        gateway.manufacturer,
        gateway.model,
      )
    }.sortedWith(compareBy(french, ClientGateway::name))

  /**
   * An item with a null status matches the filter value UNEVALUATED.
   */
  fun inventory(source: List<SiteInventoryItem>, query: String, status: String) =
    source.filter { item ->
      (status == "ALL" || status == (item.status ?: "UNEVALUATED")) && matches(query, item.name, item.assignedSiteName)
    }.sortedWith(
      // Items without a status come first, then by status rank, then by name
      compareBy<SiteInventoryItem> {
        // Null ranks 0, so unevaluated items sort first. Unlisted statuses sort after PRESENT.
        when (it.status) {
          null -> 0
          "MANQUANT" -> 1
          "A_VERIFIER" -> 2
          "INCONNU" -> 3
          "INATTENDU" -> 4
          "PRESENT" -> 5
          else -> 6
        }
      }.thenBy(french, SiteInventoryItem::name),
    )

  /**
   * The query is trimmed. A blank query matches any row that has at least one non-null field.
   */
  private fun matches(query: String, vararg fields: String?) =
    query.trim().let { text -> fields.any { it?.contains(text, ignoreCase = true) == true } }
}
