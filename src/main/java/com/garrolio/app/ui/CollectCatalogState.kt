/*
 * Collects catalog state on the calling coroutine, rendering each value through
 * CatalogStateCollector.
 */
package com.garrolio.app.ui

internal suspend fun MainActivity.collectCatalogState() {
    clientCatalog.state.collect(CatalogStateCollector(this))
}
