/*
 * Immutable mock business alert with a read flag; beaconId is nullable, so an alert need not
 * reference any beacon.
 */
package com.garrolio.app.ui.mock

data class MockBusinessAlert(
    val id: String,
    val title: String,
    val equipment: String,
    val context: String,
    val whenLabel: String,
    val priority: MockAlertPriority,
    val isRead: Boolean,
    val beaconId: String?
)
