/*
 * Parses hand-built JSON objects with ClientBeaconParser and DashboardParser. It checks which
 * malformed inputs they reject with an AccountException whose reason is INVALID_RESPONSE, and what
 * they keep, drop or compute from valid ones. json and the small builders produce the inputs, and
 * rejects does the failure check.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.dashboard.DashboardParser
import com.google.gson.JsonParser
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the beacon listing (ClientBeaconParser) and of the dashboard built on it (DashboardParser). */
class BeaconParsersTest {
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /**
     * assertThrows fails when nothing is thrown or when another exception type is thrown; the
     * reason must then be INVALID_RESPONSE.
     */
    private fun rejects(parse: () -> Any?) =
        assertEquals(AccountError.INVALID_RESPONSE, assertThrows(AccountException::class.java) { parse() }.reason)

    /**
     * The id ends in the single digit n, so only n from 1 to 9 gives an id of the usual shape.
     */
    private fun beacon(n: Int, fields: String = "", active: Boolean = true, name: String = "B$n") =
        """{"beaconId":"b1e0c0de-0000-4000-8000-00000000000$n","displayName":"$name","active":$active$fields}"""

    /**
     * registryAvailable is inserted as raw text, so "false" arrives as a JSON boolean.
     */
    private fun listing(vararg beacons: String, registry: String = "true") =
        json("""{"registryAvailable":$registry,"dataCompleteness":"COMPLETE","beacons":[${beacons.joinToString(",")}]}""")

    @Test
    fun beaconListingRejectsBrokenResponses() {
        // An unavailable registry is rejected.
        rejects { ClientBeaconParser.parse(listing(beacon(1), registry = "false")) }
        // A body without registryAvailable and dataCompleteness is rejected.
        rejects { ClientBeaconParser.parse(json("""{"beacons":[]}""")) }
        // Two beacons with the same id are rejected.
        rejects { ClientBeaconParser.parse(listing(beacon(1), beacon(1))) }
        // An id that does not have the UUID shape is rejected.
        rejects { ClientBeaconParser.parse(listing("""{"beaconId":"b1","displayName":"B","active":true}""")) }
        // A beacon without the active field is rejected.
        rejects { ClientBeaconParser.parse(listing(beacon(1, active = true).replace(",\"active\":true", ""))) }
        // Required fields are checked on inactive beacons too, before these are dropped.
        rejects { ClientBeaconParser.parse(listing(beacon(1), beacon(2, active = false, name = " "))) }
        // The inactive beacon B2 is dropped from a valid listing.
        assertEquals(listOf("B1"), ClientBeaconParser.parse(listing(beacon(1), beacon(2, active = false))).beacons.map { it.name })
    }

    @Test
    fun beaconFreshnessReadingsAndPositionRules() {
        val labels = listOf("VU_TRÈS_RÉCEMMENT", "VU_RÉCEMMENT", "PAS_VU_DEPUIS_PLUS_DE_24H", "JAMAIS_DÉTECTÉ", "AUTRE")
        // Beacons 1 to 5 carry the labels in order; the fifth label is not one of the others.
        val parsed = ClientBeaconParser.parse(listing(*labels.mapIndexed { i, label -> beacon(i + 1, ""","locationFreshness":"$label"""") }.toTypedArray()))
        // The five labels map one to one onto the enum values in declaration order.
        assertEquals(GeographicFreshness.values().toList(), parsed.beacons.map { it.locationFreshness })

        // The newer of the telemetry block and the last detection wins; a bare detection value takes detectedAt.
        val measured = ClientBeaconParser.parse(listing(beacon(1, """,
            "lastTelemetry":{"voltage":{"value":2.9,"measuredAt":"2025-01-01T10:00:00Z"},"temperature":{"value":25,"measuredAt":"2025-01-01T10:09:00Z"}},
            "lastDetection":{"detectedAt":"2025-01-01T10:05:00Z","rssi":-70,"temperature":24,"telemetry":{"voltage":{"value":2.8,"measuredAt":"2025-01-01T10:05:00Z"}}},
            "lastKnownPosition":{"latitude":0.0,"longitude":0.0,"detectedAt":"2025-01-01T10:05:00Z"}""".trimIndent()))).beacons.single()
        val at = Instant.parse("2025-01-01T10:05:00Z")
        // Voltage: detection telemetry at 10:05 beats telemetry at 10:00, giving 2.8. Temperature:
        // telemetry at 10:09 beats the bare 24 at 10:05, giving 25. RSSI comes only from the
        // detection.
        assertEquals(listOf(BeaconMeasurement(2.8, at), BeaconMeasurement(25.0, Instant.parse("2025-01-01T10:09:00Z")), BeaconMeasurement(-70.0, at)),
            listOf(measured.voltage, measured.temperature, measured.rssi))
        // The last communication is the detection time, 10:05, not the 10:09 temperature reading.
        assertEquals(at, measured.lastCommunicationAt)
        // (0, 0) is no position, yet the block still counts as a location proof.
        assertEquals(null, measured.lastKnownPosition)
        assertTrue(measured.hasLocationProof)
    }

    @Test
    fun dashboardRules() {
        val metrics = { count: Int -> json("""{"overview":${listing(beacon(1))},"asOf":"2025-01-01T10:00:00Z",
            "geofences":[{"id":"z","name":"Zone","beaconCount":$count,"beacons":[]}]}""") }
        // The geofence's beaconCount is read as count.
        assertEquals(2, DashboardParser.metrics(metrics(2)).geofences!!.single().count)
        // A negative beaconCount is rejected.
        rejects { DashboardParser.metrics(metrics(-1)) }
        // An overview with registryAvailable false is rejected even with no beacons.
        rejects { DashboardParser.metrics(json("""{"overview":${listing(registry = "false")},"asOf":"2025-01-01T10:00:00Z"}""")) }

        val widgets = { visible: String -> json("""{"visibleWidgets":[$visible],
            "layouts":{"sm":[{"i":"kpi-hour","x":1,"y":0},{"i":"battery","x":0,"y":0},{"i":"nope","x":0,"y":1}]}}""") }
        // Laid-out widgets come first in position order on row 0, battery at x 0 and then kpi-hour
        // at x 1. kpi-active and geofences, which have no layout entry, follow. The layout's nope
        // entry is not visible and does not appear.
        assertEquals(listOf("battery", "kpi-hour", "kpi-active", "geofences"),
            DashboardParser.widgets(widgets(""""geofences","kpi-active","kpi-hour","battery"""")))
        // A widget listed twice in visibleWidgets is rejected.
        rejects { DashboardParser.widgets(widgets(""""battery","battery"""")) }
        // The unknown id nope is rejected when it is made visible, even though the layout holds
        // it.
        rejects { DashboardParser.widgets(widgets(""""battery","nope"""")) }

        val gateway = { id: String, fields: String -> """{"id":"$id","name":"G$id","batteryMeasuredAt":"2025-01-01T10:00:00Z"$fields}""" }
        // The inactive gateway b is dropped; c's 87.5 gives a null percent rather than a
        // rejection.
        assertEquals(listOf("a" to 87, "c" to null), DashboardParser.gateways(json("""{"gateways":[${gateway("a", ",\"active\":true,\"batteryPercent\":87")},
            ${gateway("b", ",\"active\":false,\"batteryPercent\":50")},${gateway("c", ",\"active\":true,\"batteryPercent\":87.5")}]}""")).map { it.id to it.percent })
        // A gateway without the active and batteryPercent fields is rejected.
        rejects { DashboardParser.gateways(json("""{"gateways":[${gateway("a", "")}]}""")) }
    }
}
