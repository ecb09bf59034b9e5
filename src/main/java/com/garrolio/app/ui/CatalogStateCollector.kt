/*
 * Forwards each catalog state it receives straight to the catalog content view's render call, with
 * no filtering or transformation.
 */
package com.garrolio.app.ui

import com.garrolio.app.catalog.CatalogState
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogStateCollector(
    private val activity: MainActivity
) : FlowCollector<CatalogState> {
    override suspend fun emit(value: CatalogState) {
        activity.binding.catalogContent.render(value)
    }
}
