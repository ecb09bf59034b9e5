/*
 * Immutable record for one beacon in the mock scenario; battery and temperature are nullable so an
 * entry can omit either reading.
 */
package com.garrolio.app.ui.mock

data class MockBusinessBeacon(
    val id: String,
    val name: String,
    val status: BeaconBusinessStatus,
    val observedContext: String,
    val lastSeen: String,
    val batteryPercent: Int?,
    val temperatureCelsius: Double?,
    val mac: String,
    val bleFormat: String,
    val technicalIdentifier: String,
    val diagnostics: String,
    val activity: List<MockBeaconActivity>,
)
