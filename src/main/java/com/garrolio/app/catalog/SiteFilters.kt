/*
 * Immutable site-list settings; all fields defaulted, so SiteFilters() is a starting value.
 */
package com.garrolio.app.catalog

data class SiteFilters(
    val type: String = "ALL",
    val zone: String = "ALL",
    val activity: String = "ALL",
    val sort: String = "NAME_ASC",
)
