/*
 * Keeps sites whose name or last activity contains the trimmed query, ignoring case; a blank query
 * keeps every site.
 */
package com.garrolio.app.ui.sites

import com.garrolio.app.ui.mock.MockSite

object SiteFilters {
    fun search(items: List<MockSite>, query: String): List<MockSite> =
        items.filter { query.isBlank() || it.name.contains(query.trim(), true) || it.lastActivity.contains(query.trim(), true) }
}
