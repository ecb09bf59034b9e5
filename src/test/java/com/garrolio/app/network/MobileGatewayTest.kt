/*
 * Follows scans from MobileGateway.queue into the HTTP outbox and out through HttpUploadWorker to
 * the ServiceStub. This happens once with an account signed in and once without. A fixed list of
 * four Beacon values covers an iBeacon, an Eddystone-UID, a device known only by manufacturer
 * data, and one with no identity. Each test checks the outbox count before and after one worker
 * run. It then reads service.detections as pairs of channel and beacon id.
 */
package com.garrolio.app.network

import android.location.Location
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.garrolio.app.account.FreshApp
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.model.Beacon
import com.garrolio.app.model.BleAdvertisement
import com.garrolio.app.model.BleManufacturerData
import com.garrolio.stubs.ServiceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Scans queued by MobileGateway and delivered by HttpUploadWorker, signed in (account gateway) and signed out (guest relay). */
@RunWith(RobolectricTestRunner::class)
class MobileGatewayTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    private val dao get() = GatewayDatabase.get(app).httpOutboxDao()
    /**
     * Captured once per instance, so every Beacon and the Location share one clock; first and last
     * seen are 5 s apart.
     */
    private val now = System.currentTimeMillis()

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    /**
     * Every Beacon gets RSSI -61. Major is set to 1 only when a minor is given, and a company id
     * adds one advertisement whose manufacturer data carries that id.
     */
    private fun beacon(mac: String, uuid: String? = null, minor: Int? = null, namespace: String? = null, instance: String? = null, company: Int? = null) =
        Beacon(mac, null, -61, null, uuid = uuid, major = minor?.let { 1 }, minor = minor, eddystoneNamespace = namespace, eddystoneInstance = instance,
            firstSeenMillis = now - 5_000, lastSeenMillis = now,
            advertisements = listOfNotNull(company?.let { BleAdvertisement(now, null, emptyList(), emptyList(), listOf(BleManufacturerData(it, "AQI="))) }))

    // Seed beacons 1 (iBeacon), 3 (Eddystone-UID) and 2 (known by its MAC), and a device with no identity.
    private val drill = beacon("11:22:33:44:55:66", uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e", minor = 12)
    private val scanned = listOf(
        drill,
        beacon("22:33:44:55:66:77", namespace = "edd1ebeac04e5defa017", instance = "0000000000a1"),
        beacon("C3:00:00:00:00:03", company = 2202),
        beacon("33:44:55:66:77:88", company = 76),
    )

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<HttpUploadWorker>(app).build().doWork() }

    /**
     * Pairs each detection's channel with its beaconId, so a test can tell the account path from
     * the guest path.
     */
    private fun received() = service.detections.map { it["channel"].asString to it["beaconId"].asString }

    @Test
    fun signedInScansGoToTheEnrolledAccountGateway() = runBlocking {
        FreshApp.signIn(app)
        val gateway = MobileGateway.get(app)
        // Registration is a flow. Waiting up to 10 s for its first value with a status lets
        // enrollment after sign-in finish before anything is queued.
        val registration = withTimeout(10_000) { gateway.registration.first { it.status != null } }
        // The gateway id must be the second item of the ServiceStub's mobile pair.
        assertEquals(listOf("ready", service.state.mobile!!.second), listOf(registration.status, registration.gatewayId))

        val location = Location("fused").apply { latitude = -17.5345; longitude = -149.5690; accuracy = 12f; time = now }
        gateway.queue(scanned, location)
        // All four devices go into one outbox row.
        assertEquals(1, dao.countAll())
        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertEquals(0, dao.countAll())
        // Three account detections are expected, with beacon ids ending in 1 to 3, so the device
        // with no identity yields none. Sorting both sides makes the check independent of order.
        assertEquals((1..3).map { "account" to "b1e0c0de-0000-4000-8000-00000000000$it" }.sortedBy { it.second }, received().sortedBy { it.second })
        // The location passed to queue becomes beacon 2's stored position.
        assertEquals(-17.5345, service.state.beacon("b1e0c0de-0000-4000-8000-000000000002")!!.position!!.latitude, 0.0)
    }

    @Test
    fun signedOutScansGoThroughTheGuestRelay() = runBlocking {
        // Queued without a sign-in and without a location.
        MobileGateway.get(app).queue(listOf(drill), null)
        assertEquals(1, dao.countAll())

        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, dao.countAll())
        // Enrolled with the keystore's attested chain, then a signed batch the relay accepted.
        assertEquals(listOf("guest" to "b1e0c0de-0000-4000-8000-000000000001"), received())
    }
}
