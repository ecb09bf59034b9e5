/*
 * Feeds hand-built BLE advertisements to the real scan service and checks that a MAC read from a
 * printed QR resolves to the Eddystone identity the service built for that beacon. receive
 * assembles a ScanRecord from raw advertising structures and passes it to the service's private
 * scan handler by reflection. liveDevices reads the service's private live session back the same
 * way. The parser supplies the normalized MAC, which the resolver then looks up in that snapshot.
 */
package com.garrolio.app.ui.onboarding.qr

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.garrolio.app.BleScanService
import com.garrolio.app.util.LiveScanSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A QR printed on a beacon, read against what the scan service decoded from the beacon's advertisements. */
@RunWith(RobolectricTestRunner::class)
class BeaconQrOnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(BleScanService::class.java).get()

    /**
     * Reads two hex digits per byte, so "06" gives one byte of value 6; an odd-length string
     * leaves a one-digit last chunk.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /** One advertising structure: length, AD type, data. */
    private fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

    /**
     * Through ad this is the three bytes 2, 1, 6: the length byte counts the type byte plus the
     * single data byte.
     */
    private val flags = ad(0x01, bytes("06"))
    private val eddystoneService = ad(0x03, bytes("aafe"))
    /**
     * The minor is given as four hex digits; "0003" is what the service later reports as minor 3.
     */
    private fun iBeacon(minor: String) = ad(0xFF, bytes("4c000215" + "f7826da64fa24e988024bc5b71e0893e" + "0001$minor" + "c5"))
    private val eddystoneUid = ad(0x16, bytes("aafe" + "00" + "ee" + "edd1ebeac04e5defa017" + "0000000000a1" + "0000"))
    private val eddystoneTlm = ad(0x16, bytes("aafe" + "20" + "00" + "0bb8" + "1880" + "00000010" + "00000020"))
    private val name = ad(0x09, "GB-A1".toByteArray())

    /** Hands one advertisement to the service as the scanner callback does. */
    private fun receive(mac: String, vararg structures: ByteArray) {
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(mac)
        // Structures are joined in the order given, and reduce throws when none are passed, so
        // each call needs at least one.
        val record = ScanRecord.parseFromBytes(structures.reduce(ByteArray::plus))
        BleScanService::class.java.getDeclaredMethod("handleScanResult", ScanResult::class.java)
            .apply { isAccessible = true }.invoke(service, ScanResult(device, record, -64, 0L))
    }

    private fun liveDevices() = (BleScanService::class.java.getDeclaredField("liveScanSession")
        .apply { isAccessible = true }.get(service) as LiveScanSession).snapshot()

    @Test
    fun qrMacResolvesToTheEddystoneIdentityOfTheScannedBeacon() {
        // The surrounding space and newline are dropped, and the twelve digits are uppercased and
        // split into colon-separated pairs; the cast fails the test if any other result comes
        // back.
        val qr = DefaultBeaconQrParser().parse(" c30000a1b2c4\n") as BeaconQrParseResult.MacAddress
        assertEquals("C3:00:00:A1:B2:C4", qr.normalized)
        val gate = BeaconQrResolutionGate()
        assertFalse(gate.acceptsObservations)
        gate.startAttempt()
        assertTrue(gate.acceptsObservations)

        // Another beacon nearby, then ours sending its iBeacon, Eddystone-UID and TLM slots in turn.
        receive("7C:D9:F4:A1:B2:C3", flags, iBeacon("000c"))
        // Our MAC's three frames arrive as separate advertisements. The assertions below show they
        // end up in one row: minor from this iBeacon frame, identity and name from the UID frame,
        // battery and temperature from the TLM frame.
        receive(qr.normalized, flags, iBeacon("0003"), name)
        receive(qr.normalized, flags, eddystoneService, eddystoneUid, name)
        receive(qr.normalized, flags, eddystoneService, eddystoneTlm)
        val resolver = BeaconQrBleResolver()
        assertEquals(
            ResolvedEddystoneIdentity("C3:00:00:A1:B2:C4", "edd1ebeac04e5defa017", "0000000000a1", "edd1ebeac04e5defa0170000000000a1", "GB-A1"),
            resolver.resolve(qr.normalized, liveDevices()),
        )
        val ours = liveDevices().single { it.mac == qr.normalized }
        assertEquals(listOf("Eddystone-UID", 3, 3000, 24.5), listOf(ours.beaconType, ours.minor, ours.eddystoneBatteryMv, ours.eddystoneTemperatureC))
        // The neighbour only speaks iBeacon, so it has no Eddystone identity to resolve.
        assertNull(resolver.resolve("7C:D9:F4:A1:B2:C3", liveDevices()))

        gate.timeout()
        assertFalse(gate.acceptsObservations)
    }

    @Test
    fun malformedFramesGiveNoIdentity() {
        // A truncated UID frame and an Apple frame of another sub-type decode to nothing.
        receive("C3:00:00:A1:B2:C5", flags, eddystoneService, ad(0x16, bytes("aafe" + "00ee" + "edd1ebeac04e5defa017")))
        receive("C3:00:00:A1:B2:C6", flags, ad(0xFF, bytes("4c001005" + "00".repeat(21))))
        // Both MACs still get a row, just with no beacon type.
        assertEquals(listOf(null, null), liveDevices().map { it.beaconType })
        assertNull(BeaconQrBleResolver().resolve("C3:00:00:A1:B2:C5", liveDevices()))
    }
}
