/*
 * Classifies scanned QR text by testing the trimmed value against patterns in a fixed order:
 * blank, URL, bare 12-hex MAC, colon MAC, then a generic identifier check.
 */
package com.garrolio.app.ui.onboarding.qr

class DefaultBeaconQrParser : BeaconQrParser {
    override fun parse(rawPayload: String): BeaconQrParseResult {
        // Only a truly empty string returns here; whitespace-only text is caught after trimming,
        // with its own message.
        if (rawPayload.isEmpty()) return BeaconQrParseResult.Unsupported(rawPayload, "Le QR est vide")
        val value = rawPayload.trim()
        return when {
            value.isEmpty() -> BeaconQrParseResult.Unsupported(rawPayload, "Le QR ne contient que des espaces")
            value.matches(URL) -> BeaconQrParseResult.UnrecognizedPayload(rawPayload, false)
            value.matches(MAC_PLAIN) -> {
                // For example, a1b2c3d4e5f6 becomes A1:B2:C3:D4:E5:F6.
                val normalized = value.uppercase().chunked(2).joinToString(":")
                BeaconQrParseResult.MacAddress(rawPayload, value.uppercase(), normalized)
            }
            value.matches(MAC_COLON) -> {
                BeaconQrParseResult.Ambiguous(rawPayload, "Cette valeur ressemble à une MAC, mais son rôle n’est pas confirmé")
            }
            else -> BeaconQrParseResult.UnrecognizedPayload(rawPayload, value.matches(SAFE_IDENTIFIER))
        }
    }

    private companion object {
        val URL = "(?i)^https?://.+".toRegex()
        val MAC_COLON = "(?i)^(?:[0-9a-f]{2}:){5}[0-9a-f]{2}$".toRegex()
        val MAC_PLAIN = "(?i)^[0-9a-f]{12}$".toRegex()
        val SAFE_IDENTIFIER = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{2,127}$")
    }
}
