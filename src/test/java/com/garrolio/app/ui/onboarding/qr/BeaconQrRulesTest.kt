/*
 * Checks how the QR parser classifies inputs that are not a bare MAC, and when the resolver turns
 * a scanned row into a lowercase Eddystone identity.
 */
package com.garrolio.app.ui.onboarding.qr

import com.garrolio.app.model.LiveScanDevice
import com.garrolio.app.ui.onboarding.qr.BeaconQrParseResult.Ambiguous
import com.garrolio.app.ui.onboarding.qr.BeaconQrParseResult.UnrecognizedPayload
import com.garrolio.app.ui.onboarding.qr.BeaconQrParseResult.Unsupported
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BeaconQrRulesTest {
    @Test
    fun payloadsOtherThanABareMacAreClassified() {
        val parser = DefaultBeaconQrParser()
        // Empty and whitespace-only input get different messages, and the raw text is kept
        // untrimmed in the result.
        assertEquals(Unsupported("", "Le QR est vide"), parser.parse(""))
        assertEquals(Unsupported(" \n", "Le QR ne contient que des espaces"), parser.parse(" \n"))
        assertEquals(UnrecognizedPayload("https://garrolio.example/b/44", false), parser.parse("https://garrolio.example/b/44"))
        // The colon-separated form of a MAC is not taken as a bare MAC; in the other test only the
        // twelve-digit form parses to MacAddress.
        assertTrue(parser.parse("C3:00:00:A1:B2:C4") is Ambiguous)
        assertEquals(UnrecognizedPayload(" GB-0044 ", true), parser.parse(" GB-0044 "))
        // Thirteen hex digits, one more than a MAC, give UnrecognizedPayload with true, like "
        // GB-0044 "; the URL and "balise 44" give false.
        assertEquals(UnrecognizedPayload("c30000a1b2c4f", true), parser.parse("c30000a1b2c4f"))
        assertEquals(UnrecognizedPayload("balise 44", false), parser.parse("balise 44"))
    }

    /**
     * Only the MAC, namespace and instance vary; every other field is fixed.
     */
    private fun device(mac: String, namespace: String?, instance: String?) = LiveScanDevice(
        0, mac, null, null, null, null, null, null, namespace, instance, null, null, null, 0, 0, 1, null, null, emptyList(),
    )

    @Test
    fun resolverNeedsTheScannedMacWithAWellFormedEddystoneUid() {
        val resolver = BeaconQrBleResolver()
        val namespace = "EDD1EBEAC04E5DEFA017"
        // The query MAC matches whatever its case, and the 20-digit namespace and 12-digit
        // instance are lowercased and joined into the 32-digit id.
        assertEquals("edd1ebeac04e5defa0170000000000a1",
            resolver.resolve("c3:00:00:a1:b2:c4", listOf(device("C3:00:00:A1:B2:C4", namespace, "0000000000A1")))!!.geoBeaconsId)
        assertNull(resolver.resolve("C3:00:00:A1:B2:C4", listOf(device("C3:00:00:A1:B2:C5", namespace, "0000000000a1"))))
        assertNull(resolver.resolve("C3:00:00:A1:B2:C4", listOf(device("C3:00:00:A1:B2:C4", null, null))))
        // An 18-digit namespace is rejected, as is, on the next line, an instance with the non-hex
        // g.
        assertNull(resolver.resolve("C3:00:00:A1:B2:C4", listOf(device("C3:00:00:A1:B2:C4", namespace.drop(2), "0000000000a1"))))
        assertNull(resolver.resolve("C3:00:00:A1:B2:C4", listOf(device("C3:00:00:A1:B2:C4", namespace, "00000000g0a1"))))
        // Only the first observation of the MAC counts.
        assertNull(resolver.resolve("C3:00:00:A1:B2:C4",
            listOf(device("C3:00:00:A1:B2:C4", null, null), device("C3:00:00:A1:B2:C4", namespace, "0000000000a1"))))
    }
}
