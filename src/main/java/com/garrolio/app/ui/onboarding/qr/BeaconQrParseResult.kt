/*
 * Lists the outcomes of a QR parse. Every case keeps the untouched scanned text in rawPayload, so
 * callers always have it whatever the outcome.
 */
package com.garrolio.app.ui.onboarding.qr

sealed interface BeaconQrParseResult {
    val rawPayload: String

    data class Recognized(
        override val rawPayload: String,
        val format: String,
        val technicalIdentifier: String,
    ) : BeaconQrParseResult

    data class MacAddress(
        override val rawPayload: String,
        val compact: String,
        val normalized: String,
    ) : BeaconQrParseResult

    data class UnrecognizedPayload(
        override val rawPayload: String,
        val compatibleAsManualIdentifier: Boolean,
    ) : BeaconQrParseResult

    data class Ambiguous(
        override val rawPayload: String,
        val reason: String,
    ) : BeaconQrParseResult

    data class Unsupported(
        override val rawPayload: String,
        val reason: String,
    ) : BeaconQrParseResult
}
