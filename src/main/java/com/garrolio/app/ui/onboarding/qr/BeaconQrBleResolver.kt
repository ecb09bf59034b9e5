/*
 * Builds an Eddystone identity for a MAC by finding the first scan observation with that address,
 * ignoring case, and checking its namespace and instance hex strings. A missing observation or a
 * malformed field returns null, never a partial identity.
 */
package com.garrolio.app.ui.onboarding.qr

import com.garrolio.app.model.LiveScanDevice
import java.util.Locale

class BeaconQrBleResolver {
    fun resolve(normalizedMac: String, observations: List<LiveScanDevice>): ResolvedEddystoneIdentity? {
        val observation = observations.firstOrNull { it.mac.equals(normalizedMac, ignoreCase = true) }
            ?: return null
        val namespace = observation.eddystoneNamespace?.takeIf(NAMESPACE::matches) ?: return null
        val instance = observation.eddystoneInstance?.takeIf(INSTANCE::matches) ?: return null
        return ResolvedEddystoneIdentity(
            mac = observation.mac.uppercase(Locale.ROOT),
            namespace = namespace.lowercase(Locale.ROOT),
            instance = instance.lowercase(Locale.ROOT),
            geoBeaconsId = (namespace + instance).lowercase(Locale.ROOT),
            bleName = observation.name,
        )
    }

    private companion object {
        val NAMESPACE = "^[0-9A-Fa-f]{20}$".toRegex()
        val INSTANCE = "^[0-9A-Fa-f]{12}$".toRegex()
    }
}
