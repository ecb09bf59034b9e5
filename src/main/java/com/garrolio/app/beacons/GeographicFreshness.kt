/*
 * How recently a beacon was located: within the hour, within the day, longer ago, never, or not known.
 */
package com.garrolio.app.beacons

enum class GeographicFreshness { HOUR, DAY, STALE, NEVER, UNKNOWN }
