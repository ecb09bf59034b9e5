/*
 * Enumerates beacon communication states, from recent contact to inactive or unknown.
 */
package com.garrolio.app.beacons

enum class BeaconCommunication { RECENT, OLD, NONE, INACTIVE, UNKNOWN }
