/*
 * Immutable pair of title and detail text for one mock beacon activity entry.
 */
package com.garrolio.app.ui.mock

data class MockBeaconActivity(
    val title: String,
    val detail: String
)
