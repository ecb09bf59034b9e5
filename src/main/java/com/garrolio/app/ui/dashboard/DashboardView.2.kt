/*
 * Maps each GeographicFreshness value to a French dashboard label; the when is exhaustive, so a
 * new enum value needs its own branch here.
 */
package com.garrolio.app.ui.dashboard

import com.garrolio.app.beacons.GeographicFreshness

fun freshnessLabel(value: GeographicFreshness): String = when (value) {
    GeographicFreshness.HOUR -> "Vu très récemment"
    GeographicFreshness.DAY -> "Vu récemment"
    GeographicFreshness.STALE -> "Plus de 24 h"
    GeographicFreshness.NEVER -> "Jamais détecté"
    GeographicFreshness.UNKNOWN -> "Indéterminé"
}
