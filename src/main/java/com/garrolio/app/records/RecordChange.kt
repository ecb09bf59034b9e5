/*
 * Pairs a beacon session and a record target with a name; created defaults to false.
 */
package com.garrolio.app.records

import com.garrolio.app.beacons.BeaconSession

data class RecordChange(
    val session: BeaconSession,
    val target: RecordTarget,
    val name: String,
    val created: Boolean = false,
)
