/*
 * Checks the two upload targets a user sets up: batches queued in the HTTP outbox table and sent
 * by HttpUploadWorker, and payloads published by MqttSender. Each test takes the ServiceStub
 * returned by FreshApp.start in @Before, and hands it back to FreshApp.finish in @After. The
 * outbox tests insert rows through the DAO and run the worker once on the test thread. They then
 * read both the ServiceStub's recorded batches and the table. The MQTT tests wait on a
 * CompletableFuture that the sender's callback completes.
 */
package com.garrolio.app.network

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.garrolio.app.account.FreshApp
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.data.HttpOutboxEntry
import com.garrolio.app.util.PrefsManager
import com.garrolio.stubs.MqttBrokerStub
import com.garrolio.stubs.ServiceStub
import com.garrolio.stubs.StandIns
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user's own upload targets: the HTTP endpoint of prefs.httpUrl (through the outbox) and the MQTT broker. */
@RunWith(RobolectricTestRunner::class)
class CustomUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsManager(app)
    private lateinit var service: ServiceStub
    private val dao get() = GatewayDatabase.get(app).httpOutboxDao()

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    private fun queue(id: String, url: String) = runBlocking {
        // As the scan service stores each batch for prefs.httpUrl.
        dao.insert(HttpOutboxEntry(id, url, """{"schema_version":2,"batch_id":"$id","beacons":[]}""", System.currentTimeMillis()))
    }

    /**
     * Builds a real HttpUploadWorker and calls doWork directly, blocking until it returns its
     * Result, so no WorkManager scheduling takes part.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<HttpUploadWorker>(app).build().doWork() }

    @Test
    fun queuedBatchIsPostedToTheHttpEndpoint() {
        queue("batch-1", prefs.httpUrl)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf("batch-1"), service.batches.map { it["batch_id"].asString })
        assertEquals(0, runBlocking { dao.countAll() })
    }

    @Test
    fun failedBatchesAreKeptAndOnlyNetworkErrorsAskForARetry() {
        // Binding port 0 gets a free port from the system, and closing it at once leaves a port
        // nobody listens on, so connecting to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        queue("missing", service.baseUrl + "nowhere")
        queue("offline", "http://127.0.0.1:$closedPort/ingest")
        // There are two failures and one retry: the refused connection is the one that makes the
        // run ask for it.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        // 404 is final (kept at the cap, no longer pending); the refused connection waits for its next try.
        val rows = runBlocking { dao.pending(50, 99) }.associate { it.batchId to it.attemptCount }
        assertEquals(mapOf("missing" to 20, "offline" to 1), rows)
        // The second argument of pending acts as an attempt limit. At 99 both rows come back,
        // while at 20 the 404 row, set to 20 attempts, drops out and "offline" at 1 stays.
        assertEquals(listOf("offline"), runBlocking { dao.pending(50, 20) }.map { it.batchId })
        assertTrue(service.batches.isEmpty())
    }

    @Test
    fun payloadIsPublishedToTheBrokerOnTheResolvedTopic() {
        val sender = MqttSender()
        val result = CompletableFuture<Pair<Boolean, String>>()
        val payload = """{"schema_version":2,"batch_id":"${java.util.UUID.randomUUID()}"}"""
        sender.publish(prefs.mqttHost, prefs.mqttPort, prefs.mqttUsername, prefs.mqttPassword, prefs.mqttTls,
            prefs.resolvedMqttTopic(), payload) { ok, detail -> result.complete(ok to detail) }
        // With fresh preferences, resolvedMqttTopic gives this form with the device id filled in,
        // and the callback's detail text names it.
        val topic = "garrolio/${prefs.deviceId}/beacons"
        assertEquals(true to "Publié sur $topic", result.get(10, TimeUnit.SECONDS))
        sender.disconnect()
        // Publishing and the broker's receipt are separate steps, so this polls the broker's
        // messages every 20 ms for up to 5 s.
        val deadline = System.currentTimeMillis() + 5_000
        while (StandIns.broker!!.messages.none { it.payload == payload } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Filtering on the random payload ignores other messages, and exactly one topic must hold
        // it.
        assertEquals(listOf(topic), StandIns.broker!!.messages.filter { it.payload == payload }.map { it.topic })
    }

    @Test
    fun aBrokerThatRefusedTheFirstConnectionGetsTheNextPublish() {
        val port = ServerSocket(0).use { it.localPort }
        val sender = MqttSender()
        fun publish() = CompletableFuture<Boolean>().also { result ->
            sender.publish("127.0.0.1", port, "", "", false, "garrolio/test", "{}") { ok, _ -> result.complete(ok) }
        }.get(10, TimeUnit.SECONDS)
        // Nothing listens on the port yet, so the callback reports false.
        assertFalse(publish())
        val broker = MqttBrokerStub().start(port)
        try {
            // The broker now runs on the same port, and the same sender must connect on this
            // publish rather than keep the earlier failure.
            assertTrue(publish())
        } finally {
            // Closing in finally runs even when the assertion fails, so the sender and the port
            // are released before later tests.
            sender.disconnect()
            broker.stop()
        }
    }
}
