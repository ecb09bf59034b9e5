/*
 * Lists the beacon filter choices, with old and none grouped into one.
 */
package com.garrolio.app.beacons

enum class BeaconFilter { ALL, RECENT, OLD_OR_NONE, UNKNOWN }
