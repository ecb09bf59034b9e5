/*
 * Pairs a client id with a revision number as one immutable value.
 */
package com.garrolio.app.beacons

data class BeaconSession(
    val clientId: String,
    val revision: Long,
)
