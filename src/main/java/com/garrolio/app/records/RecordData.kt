/*
 * Models the loaded details of each record kind behind one sealed interface. Each variant takes
 * its name from the object it wraps and decides canRename in its own way. RecordApi.details
 * returns these values, so callers can switch exhaustively over the variants.
 */
package com.garrolio.app.records

import com.garrolio.app.beacons.BeaconPosition
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.GeographicFreshness
import com.garrolio.app.catalog.CatalogData
import com.garrolio.app.catalog.ClientGateway
import com.garrolio.app.catalog.ClientMaterial

sealed interface RecordData {
    val canRename: Boolean
    val name: String

    data class Site(val detail: CatalogData.Site) : RecordData {
        /**
         * Only this class can set canRename, and it starts false. Because it is a var declared in
         * the body, it is excluded from equals and copy.
         */
        override var canRename: Boolean = false
            private set

        override val name: String
            get() = detail.site.name
    }

    /**
     * Unlike the other variants, this one gets its rename permission from the caller.
     */
    data class Gateway(val gateway: ClientGateway, override val canRename: Boolean) : RecordData {
        override val name: String
            get() = gateway.name
    }

    data class Beacon(
        val beacon: ClientBeacon,
        val material: ClientMaterial?,
        val associationAvailable: Boolean = true,
        val telemetryAvailable: Boolean = true,
    ) : RecordData {
        override val name: String
            get() = beacon.name

        // Only these brands support renaming a beacon
        override val canRename: Boolean
            get() = beacon.brand in listOf("Teltonika", "Beontag", "GeoBeacons")
    }

    data class MaterialLocation(
        val material: ClientMaterial,
        val position: BeaconPosition? = null,
        val freshness: GeographicFreshness = GeographicFreshness.UNKNOWN,
        val lookupUnavailable: Boolean = false,
    ) : RecordData {
        override val name: String
            get() = material.name

        override val canRename: Boolean
            get() = false
    }

    data class Material(val detail: CatalogData.Material) : RecordData {
        override val name: String
            get() = detail.material.name

        /**
         * Renaming follows the material's manage permission.
         */
        override val canRename: Boolean
            get() = detail.canManage
    }
}
