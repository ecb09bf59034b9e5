/*
 * Identifies a record to show; init, which also runs on copy(), rejects invalid ids and location
 * display on non-material kinds.
 */
package com.garrolio.app.records

import com.garrolio.app.catalog.CatalogParser

data class RecordTarget(val kind: RecordKind, val id: String, val showLocation: Boolean = false) {
    init {
        CatalogParser.requireId(id)
        require(!showLocation || kind == RecordKind.MATERIAL) // location only exists on materials
    }
}
