/*
 * Loads catalog data for one key, receiving refresh's force flag unchanged.
 */
package com.garrolio.app.catalog

interface ClientCatalogApi {
    suspend fun catalog(key: CatalogKey, force: Boolean = false): CatalogData
}
