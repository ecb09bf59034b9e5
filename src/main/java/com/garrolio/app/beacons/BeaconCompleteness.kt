/*
 * Marks whether beacon data arrived complete, only partly, or not at all.
 */
package com.garrolio.app.beacons

enum class BeaconCompleteness { COMPLETE, PARTIAL, UNAVAILABLE }
