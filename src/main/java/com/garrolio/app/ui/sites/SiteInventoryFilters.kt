/*
 * Narrows a beacon list to those that match the chosen filter, keeping their input order.
 */
package com.garrolio.app.ui.sites

import com.garrolio.app.ui.mock.BeaconBusinessStatus
import com.garrolio.app.ui.mock.MockBusinessBeacon

object SiteInventoryFilters {
    fun apply(items: List<MockBusinessBeacon>, filter: SiteInventoryFilter): List<MockBusinessBeacon> =
        items.filter { beacon ->
            when (filter) {
                SiteInventoryFilter.ALL -> true
                SiteInventoryFilter.PRESENT -> beacon.status == BeaconBusinessStatus.PRESENT
                SiteInventoryFilter.MISSING -> beacon.status == BeaconBusinessStatus.MISSING
                SiteInventoryFilter.UNEXPECTED -> beacon.status == BeaconBusinessStatus.UNEXPECTED
            }
        }
}
