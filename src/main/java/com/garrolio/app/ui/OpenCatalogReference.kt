/*
 * Adapts MainActivity.openCatalog into a two-argument callback that forwards the catalog key and
 * the enabled flag in the same order.
 */
package com.garrolio.app.ui

import com.garrolio.app.catalog.CatalogKey

private class OpenCatalogReference(private val activity: MainActivity) : (CatalogKey, Boolean) -> Unit {
    override fun invoke(catalogKey: CatalogKey, enabled: Boolean) {
        activity.openCatalog(catalogKey, enabled)
    }
}
