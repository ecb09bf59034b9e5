/*
 * Supplies the beacon overview that ClientBeaconsRepository.refresh loads.
 */
package com.garrolio.app.beacons

interface ClientBeaconsApi {
    suspend fun beacons(): ClientBeaconOverview
}
