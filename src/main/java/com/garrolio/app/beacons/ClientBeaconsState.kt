/*
 * Holds one immutable snapshot of the beacon list. The defaults describe a signed-out state with
 * no session, beacons, groups or error, and nothing refreshing.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountError

data class ClientBeaconsState(
    val status: BeaconListStatus = BeaconListStatus.SIGN_IN_REQUIRED,
    val session: BeaconSession? = null,
    val beacons: List<ClientBeacon> = emptyList(),
    val completeness: BeaconCompleteness = BeaconCompleteness.UNAVAILABLE,
    val refreshing: Boolean = false,
    val error: AccountError? = null,
    val materialsByBeacon: Map<String, String> = emptyMap(),
    val associationsAvailable: Boolean = false,
    val groups: ClientBeaconGroups? = null,
)
