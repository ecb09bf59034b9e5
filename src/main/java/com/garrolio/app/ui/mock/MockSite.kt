/*
 * Immutable mock site with its presence counts, activity label, optional attention label and the
 * ids of the mock beacons observed there.
 */
package com.garrolio.app.ui.mock

data class MockSite(
    val id: String,
    val name: String,
    val present: Int,
    val missing: Int,
    val unexpected: Int,
    val lastActivity: String,
    val attention: String?,
    val observedBeaconIds: List<String>
)
