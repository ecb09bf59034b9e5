/*
 * Derives display values from beacon telemetry: a battery percentage from voltage, a temperature
 * sort order and location freshness buckets. freshness measures age against the metrics asOf time,
 * not the current clock, and count reuses it to tally beacons per bucket.
 */
package com.garrolio.app.dashboard

import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.GeographicFreshness
import java.time.Duration
import kotlin.math.roundToInt

object DashboardTelemetry {
    fun battery(voltage: Double?): Int? {
        voltage ?: return null
        if (!voltage.isFinite()) return null
        // Voltage to percentage curve, interpolated linearly and rounded to steps of 5
        val points = listOf(2.0 to 0, 2.2 to 10, 2.5 to 35, 2.8 to 75, 3.2 to 100)
        if (voltage <= points.first().first) return 0
        if (voltage >= points.last().first) return 100
        // Never the first index or -1, since both ends returned above; e.g. 2.65 V lies between
        // 2.5 and 2.8, ratio 0.5, 35 + 20 = 55.
        val upperIndex = points.indexOfFirst { voltage <= it.first }
        val lower = points[upperIndex - 1]
        val upper = points[upperIndex]
        val ratio = (voltage - lower.first) / (upper.first - lower.first)
        return ((lower.second + ratio * (upper.second - lower.second)) / 5).roundToInt() * 5
    }

    fun temperatureRank(value: Double?): Int = when {
        // Ranks: 0 hot, 1 cold, 2 normal, 3 unknown; NaN and infinities count as unknown.
        value == null || !value.isFinite() -> 3
        value > 30.0 -> 0
        value < 5.0 -> 1
        else -> 2
    }

    // Hot beacons first (hottest first), then cold ones (coldest first), then normal, then unknown
    val temperatureOrder = Comparator<ClientBeacon> { left, right ->
        val leftValue = left.temperature?.value
        val rightValue = right.temperature?.value
        temperatureRank(leftValue).compareTo(temperatureRank(rightValue)).let {
            if (it != 0) {
                it
            } else if (leftValue != null && rightValue != null) {
                // Within a rank only cold sorts ascending; normal readings also sort warmest
                // first.
                if (temperatureRank(leftValue) == 1) leftValue.compareTo(rightValue) else rightValue.compareTo(leftValue)
            } else {
                0
            }
        }
    }

    fun freshness(beacon: ClientBeacon, metrics: DashboardMetrics): GeographicFreshness {
        // A freshness already set on the beacon wins; only UNKNOWN is recomputed.
        if (beacon.locationFreshness != GeographicFreshness.UNKNOWN) return beacon.locationFreshness
        // NEVER is given only when the beacon lacks location proof and the overview is complete.
        val measured = beacon.lastLocationAt ?: return if (!beacon.hasLocationProof && metrics.overview.completeness == BeaconCompleteness.COMPLETE) GeographicFreshness.NEVER else GeographicFreshness.UNKNOWN
        val age = Duration.between(measured, metrics.asOf)
        return when {
            age <= Duration.ofHours(1) -> GeographicFreshness.HOUR
            // e.g. 90 minutes old gives DAY; a time after asOf has negative age and gives HOUR.
            age <= Duration.ofHours(24) -> GeographicFreshness.DAY
            else -> GeographicFreshness.STALE
        }
    }

    fun count(metrics: DashboardMetrics, freshness: GeographicFreshness): Int? {
        val total = metrics.overview.beacons.count { this.freshness(it, metrics) == freshness }
        // Zero becomes null unless the overview is complete, so a zero count is only shown when
        // known.
        return total.takeIf { it > 0 || metrics.overview.completeness == BeaconCompleteness.COMPLETE }
    }
}
