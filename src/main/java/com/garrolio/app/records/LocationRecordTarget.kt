/*
 * Chooses what a beacon's record points to: its mapped material if one exists, otherwise the
 * beacon itself. Returns null unless the list is ready, associations are available and the beacon
 * is listed.
 */
package com.garrolio.app.records

import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.ClientBeaconsState

fun ClientBeaconsState.locationRecord(beaconId: String): RecordTarget? =
    if (status == BeaconListStatus.READY && associationsAvailable) {
        val beacon = beacons.firstOrNull { it.id == beaconId }
        if (beacon == null) null
        else materialsByBeacon[beaconId]?.let { RecordTarget(RecordKind.MATERIAL, it) }
            ?: RecordTarget(RecordKind.BEACON, beaconId)
    } else null
