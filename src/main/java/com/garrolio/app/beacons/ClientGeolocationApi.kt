/*
 * The beacon overview of the Beacons tab: the beacon listing, plus the material linked to each beacon
 * (from the materials registry) and the beacon groups. The listing is required; the registry and the
 * groups are optional, so any failure of theirs other than an expired session leaves them out.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.GeoBeaconsAccountApi
import com.garrolio.app.catalog.CatalogParser
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

class ClientGeolocationApi(private val api: GeoBeaconsAccountApi) : ClientBeaconsApi {
    override suspend fun beacons(): ClientBeaconOverview = supervisorScope {
        // All three requests share one captured session.
        val session = api.captureSession()
        val materials = async {
            session.optionalFetch {
                CatalogParser.registry(
                    session.json("/api/client/materials?resource=registry", maxBytes = 8L * 1_048_576L),
                ).mapNotNull { material -> material.association?.let { it.beaconId to material.id } }.toMap()
            }
        }
        val groups = async {
            session.optionalFetch { ClientBeaconGroups.parse(session.json("/api/client/beacons?resource=groups")) }
        }
        val overview = session.beacons()
        // associationsAvailable tells "no linked material" apart from "registry could not be read".
        overview.copy(
            materialsByBeacon = materials.await().orEmpty(),
            associationsAvailable = materials.await() != null,
            groups = groups.await(),
        )
    }
}
