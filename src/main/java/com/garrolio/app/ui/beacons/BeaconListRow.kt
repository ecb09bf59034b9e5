/*
 * One row of the client beacon list: a beacon, or a group header with its beacon count and fold
 * state. key identifies the row across updates; equality tells whether it must be rebound.
 */
package com.garrolio.app.ui.beacons

import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.ClientBeaconGroup

sealed class BeaconListRow {
    abstract val key: String

    data class Beacon(val item: ClientBeacon) : BeaconListRow() {
        override val key: String get() = "beacon:${item.id}"
    }

    data class Group(
        val group: ClientBeaconGroup,
        val count: Int,
        val collapsed: Boolean
    ) : BeaconListRow() {
        override val key: String get() = "group:${group.id}"
    }
}
