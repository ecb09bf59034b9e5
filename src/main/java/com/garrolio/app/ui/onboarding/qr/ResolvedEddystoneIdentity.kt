/*
 * Normalized beacon identity that the BLE resolver builds from a matching scan.
 */
package com.garrolio.app.ui.onboarding.qr

data class ResolvedEddystoneIdentity(
    val mac: String,
    val namespace: String,
    val instance: String,
    val geoBeaconsId: String,
    val bleName: String?,
)
