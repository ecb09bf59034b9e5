/*
 * Immutable query state for a material list; copy() derives changed queries.
 */
package com.garrolio.app.catalog

data class MaterialQuery(
    val search: String = "",
    val category: String = "ALL",
    val association: String = "ALL",
    val sort: String = "NAME_ASC",
    val page: Int = 1,
)
