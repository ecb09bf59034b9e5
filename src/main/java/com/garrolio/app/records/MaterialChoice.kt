/*
 * Holds a selectable material's id, display name and optional detail text.
 */
package com.garrolio.app.records

data class MaterialChoice(
    val id: String,
    val name: String,
    val detail: String? = null
)
