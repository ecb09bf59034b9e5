/*
 * Identifies catalog screens as either list roots or detail entries, and maps each detail back to
 * the list it belongs to.
 */
package com.garrolio.app.catalog

sealed interface CatalogKey {
  data object Sites : CatalogKey

  data class Site(val id: String) : CatalogKey

  data class Materials(val query: MaterialQuery = MaterialQuery()) : CatalogKey

  data class Material(val id: String, val returnQuery: MaterialQuery = MaterialQuery()) : CatalogKey

  data object Gateways : CatalogKey

  data class Gateway(val id: String) : CatalogKey

  val isDetail: Boolean get() = this is Site || this is Material || this is Gateway

  fun root(): CatalogKey =
    when (this) {
      Sites, is Site -> Sites
      is Materials -> this
      is Material -> Materials(returnQuery)
      Gateways, is Gateway -> Gateways
    }

  fun cleanRoot(): CatalogKey = if (root() is Materials) Materials() else root()
}
