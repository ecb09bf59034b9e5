/*
 * Contract for turning scanned QR text into a classified result.
 */
package com.garrolio.app.ui.onboarding.qr

interface BeaconQrParser {
    fun parse(rawPayload: String): BeaconQrParseResult
}
