/*
 * Drives the BLE scan service end to end under Robolectric. BleFeed grants the Bluetooth
 * permissions, starts BleScanService, pushes built advertisements into its registered scans and
 * moves the main looper's clock on. It then meets the network constraint of each queued outbox
 * upload through the WorkManager test driver and polls until the stub service has received them.
 * FreshApp gives each test its own stub service in start and ends it in finish. The tests check
 * the ingest batch, its MQTT copy and the relayed detections, for a guest and for a signed-in
 * account, and how the service follows consent, the adapter state and its stop action.
 */
package com.garrolio.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garrolio.app.account.FreshApp
import com.garrolio.app.util.BeaconRepository
import com.garrolio.app.util.PrefsManager
import com.garrolio.stubs.ServiceStub
import com.garrolio.stubs.StandIns
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

/** Advertisements of seed beacons and the radio and clock around the scan service. */
internal object BleFeed {
    /**
     * Written into the iBeacon advertisement with its dashes removed, and compared in dashed form
     * with the batch's uuid field.
     */
    const val UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
    /** iBeacon 1/12 ("Perceuse 12"), measured power -59. */
    val iBeacon = bytes("0201061AFF4C000215" + UUID.replace("-", "") + "0001000CC5")
    /** Eddystone-UID edd1ebeac04e5defa017/0000000000a1 ("Clés fourgon"), tx -18. */
    val eddystoneUid = bytes("0201060303AAFE1716AAFE00EEedd1ebeac04e5defa0170000000000a10000")
    /** A headset that only tells its name. */
    val headset = bytes("0201060709436173717565")

    /**
     * Each pair of hex digits becomes one byte, and values above 127 wrap to negative: "0A" gives
     * 10, "FF" gives 255 and then -1. A character that is not a hex digit throws
     * NumberFormatException.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Silences the deprecation warnings of the adapter lookup and the four-argument ScanResult
     * constructor; the timestamp is always 0.
     */
    @Suppress("DEPRECATION")
    fun result(mac: String, advertisement: ByteArray, rssi: Int) = ScanResult(
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(advertisement), rssi, 0L,
    )

    /**
     * Delivers results to the registered scans the way the platform does (empty filters match
     * everything; Robolectric's own replay skips scans without filters).
     */
    fun advertise(app: Application, vararg results: ScanResult) {
        // Robolectric's shadow of the app's LE scanner exposes the scans the service has
        // registered, with their filters and callbacks.
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        // A result that two registered scans both accept reaches both callbacks, so the service
        // gets it twice; the first test checks that it is still counted once.
        results.forEach { result ->
            scanner.activeScans.filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                .forEach { it.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /**
     * Only the two Bluetooth permissions are granted, never a location permission. The service is
     * created and then receives one start command with flags 0 and startId 1, using the default
     * intent, which has no action.
     */
    fun startService(app: Application, intent: Intent = Intent(app, BleScanService::class.java)): ServiceController<BleScanService> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return Robolectric.buildService(BleScanService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Runs the main looper tasks that fall due within the given span of virtual time; advance(0)
     * runs only those already due.
     */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Polls up to 200 times, about ten seconds of real time. Each round idles the main looper,
     * returns the first non-null value, and otherwise sleeps 50 ms so other threads can progress.
     * On timeout it throws an AssertionError naming what.
     */
    fun <T : Any> until(what: String, value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Once [queued] outbox uploads are scheduled, meets their network constraint until [done] holds. */
    fun uploadUntil(app: Application, queued: Int, done: () -> Boolean) {
        // Every outbox upload is queued under this unique work name; get() blocks until the
        // WorkInfo list is ready.
        val works = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("geobeacons-http-outbox").get() }
        // Waits first for at least queued uploads, so none of them is enqueued after the
        // constraints have been met.
        until("$queued uploads scheduled") { works().takeIf { it.size >= queued } }
        // Each round marks every still-enqueued upload's constraints as met so that it runs.
        // takeIf yields null until done() holds, which keeps until polling.
        until("uploads") {
            works().filter { it.state == WorkInfo.State.ENQUEUED }
                .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            true.takeIf { done() }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ServiceUploadTest {
    /**
     * The Robolectric application shared by the service, WorkManager and the preferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    /**
     * Stays null when a test starts no service into it, so stop() then destroys nothing.
     */
    private var scan: ServiceController<BleScanService>? = null

    /**
     * With a one-second interval, the single advance(1) in each test covers one full scan
     * interval.
     */
    @Before fun start() {
        service = FreshApp.start(app)
        PrefsManager(app).intervalSeconds = 1
    }

    @After fun stop() {
        // The service is destroyed before its stub server stops.
        scan?.destroy()
        FreshApp.finish(service)
    }

    @Test
    fun signedOutBatchGoesToIngestMqttAndGuestRelay() {
        val prefs = PrefsManager(app)
        // No account is signed in, so this is the guest path.
        scan = BleFeed.startService(app)
        BleFeed.advertise(app, BleFeed.result(MAC_A, BleFeed.iBeacon, -70), BleFeed.result(MAC_B, BleFeed.eddystoneUid, -50))
        BleFeed.advance(1)

        // Two uploads are queued: the ingest batch and the detection relay.
        BleFeed.uploadUntil(app, 2) { service.batches.isNotEmpty() && service.detections.size >= 2 }
        val batch = service.batches.single()
        assertEquals(2, batch["schema_version"].asInt)
        assertEquals(prefs.deviceId, batch["gateway_id"].asString)
        // lat is JSON null here; startService grants no location permission.
        assertEquals(true, batch.getAsJsonObject("location")["lat"].isJsonNull)
        // Strongest first; each advertisement counted once although both scans deliver it.
        val (eddystone, ibeacon) = batch.getAsJsonArray("beacons").map { it.asJsonObject }
        assertEquals(
            listOf(MAC_B, "Eddystone-UID", "edd1ebeac04e5defa017", "0000000000a1", -18, 1, "0000feaa-0000-1000-8000-00805f9b34fb"),
            with(eddystone) {
                listOf(this["mac"].asString, this["type"].asString, this["eddystone_namespace"].asString,
                    this["eddystone_instance"].asString, this["tx_power"].asInt, this["detection_count"].asInt,
                    getAsJsonArray("advertisements")[0].asJsonObject.getAsJsonArray("service_data")[0].asJsonObject["uuid"].asString)
            },
        )
        assertEquals(
            listOf(MAC_A, "iBeacon", BleFeed.UUID, 1, 12, -59, -70, 1, 76),
            with(ibeacon) {
                listOf(this["mac"].asString, this["type"].asString, this["uuid"].asString, this["major"].asInt,
                    this["minor"].asInt, this["tx_power"].asInt, this["rssi"].asInt, this["detection_count"].asInt,
                    getAsJsonArray("advertisements")[0].asJsonObject.getAsJsonArray("manufacturer_data")[0].asJsonObject["company_id"].asInt)
            },
        )

        // The topic is built from the same device id that the batch reports as gateway_id.
        val topic = "garrolio/${prefs.deviceId}/beacons"
        val published = BleFeed.until("MQTT") { StandIns.broker!!.messages.firstOrNull { it.topic == topic } }
        // Gson compares JSON trees by structure, so the payload must carry the same fields and
        // values as the batch, whatever their order.
        assertEquals(batch, JsonParser.parseString(published.payload))

        // Sorted by beaconId because the relay's order is not fixed.
        assertEquals(
            listOf("guest" to "b1e0c0de-0000-4000-8000-000000000001", "guest" to "b1e0c0de-0000-4000-8000-000000000003"),
            service.detections.map { it["channel"].asString to it["beaconId"].asString }.sortedBy { it.second },
        )
    }

    @Test
    fun signedInBatchGoesToTheAccountGateway() {
        // Signed in before the service starts, so the relay takes the account channel from the
        // first batch.
        FreshApp.signIn(app)
        scan = BleFeed.startService(app)
        BleFeed.advertise(app, BleFeed.result(MAC_A, BleFeed.iBeacon, -70), BleFeed.result(MAC_C, BleFeed.headset, -80))
        BleFeed.advance(1)

        BleFeed.uploadUntil(app, 2) { service.batches.isNotEmpty() && service.detections.isNotEmpty() }
        // The batch itself still carries both beacons, the headset included.
        assertEquals(2, service.batches.single().getAsJsonArray("beacons").size())
        // The headset has no identity the account gateway knows: only the iBeacon is relayed.
        assertEquals(
            listOf("account" to "b1e0c0de-0000-4000-8000-000000000001"),
            service.detections.map { it["channel"].asString to it["beaconId"].asString },
        )
    }

    @Test
    fun scanRunsOnlyWithConsentAndFollowsBluetoothAndTheStopAction() {
        val prefs = PrefsManager(app)
        // Without consent the service must stop itself on its first start command.
        prefs.scanConsent = false
        val refused = BleFeed.startService(app)
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
        assertFalse(BeaconRepository.isScanServiceActive.value)
        // Destroyed here because it is not kept in scan, which stop() destroys.
        refused.destroy()

        prefs.scanConsent = true
        scan = BleFeed.startService(app)
        assertTrue(BeaconRepository.isScanning.value)
        // Bluetooth switched off, then on: the scans follow the adapter.
        listOf(false, true).forEach { on ->
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
            // The broadcast carries no state extra; the assertion below expects the service to
            // follow the adapter's enabled flag.
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
            // Delivers the broadcast queued on the main looper.
            BleFeed.advance(0)
            assertEquals(on, BeaconRepository.isScanning.value)
        }
        // The notification's stop button.
        scan!!.withIntent(Intent(app, BleScanService::class.java).setAction(BleScanService.ACTION_STOP)).startCommand(0, 2)
        // The stop action clears the saved scan switch, so the choice outlives the service.
        assertFalse(prefs.scanEnabled)
        assertTrue(shadowOf(scan!!.get()).isStoppedBySelf)
    }

    companion object {
        const val MAC_A = "C3:00:00:00:00:0A"
        const val MAC_B = "C3:00:00:00:00:0B"
        const val MAC_C = "C3:00:00:00:00:0C"
    }
}
