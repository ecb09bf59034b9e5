/*
 * Turns BLE scan results into JSON outbox entries for upload, and first enrolls this installation
 * as a mobile gateway for the signed-in account. One app-wide instance watches account state.
 * CONNECTED triggers enrollment, and most other states clear the registration and delete account
 * batches. Enrollment posts an enroll or replace command and publishes the returned status, client
 * id, gateway id and session revision. queue reads that registration to write account batches,
 * anonymous relay batches or nothing, then schedules the outbox worker. A mutex serializes
 * enrollment, and session revision checks drop results that arrive after the session changed.
 */
package com.garrolio.app.network

import android.content.Context
import android.location.Location
import android.os.SystemClock

import androidx.core.location.LocationCompat

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.data.HttpOutboxEntry
import com.garrolio.app.model.Beacon
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MobileGateway private constructor(private val context: Context) {
    data class Registration(val status: String? = null, val clientId: String? = null, val gatewayId: String? = null, val revision: Long? = null)

    private val repository = AccountServices.repository(context)
    private val prefs = context.getSharedPreferences("mobile_gateway", Context.MODE_PRIVATE)
    /**
     * Generated once and persisted, so every command from this install carries the same id across
     * restarts.
     */
    private val installationId = prefs.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation_id", it).apply() }
    /**
     * SupervisorJob keeps a failed enrollment coroutine from cancelling the long-running state
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val enrollmentLock = Mutex()
    /**
     * Throttle state for enroll, read and written only while holding enrollmentLock.
     */
    private var attemptedRevision: Long? = null
    private var attemptedAt: Long? = null

    private val mutableRegistration = MutableStateFlow(Registration())
    val registration = mutableRegistration.asStateFlow()

    init {
        scope.launch {
            // Collects for the lifetime of the singleton. OFFLINE and CHECKING leave the
            // registration untouched, so a brief loss of connectivity keeps the gateway ready.
            repository.state.collect { state ->
                when (state.status) {
                    AccountStatus.CONNECTED -> enroll()
                    AccountStatus.OFFLINE, AccountStatus.CHECKING -> Unit
                    else -> {
                        mutableRegistration.value = Registration()
                        GatewayDatabase.get(context).httpOutboxDao().deleteAccountBatches()
                    }
                }
            }
        }
    }

    /**
     * replace = true skips the per-revision throttle, so the command is always sent.
     */
    fun confirmReplacement() { scope.launch { enroll(replace = true) } }

    /**
     * Throttle example: at the same revision with no status yet, an attempt made 30_000 ms ago
     * returns early, and one made 60_000 ms or more ago retries. Once any status is stored, the
     * same revision is not retried unless replacing. A new session revision always enrolls again.
     */
    private suspend fun enroll(replace: Boolean = false): Unit = enrollmentLock.withLock {
        val state = repository.state.value
        val account = state.account ?: return
        val revision = repository.sessionRevision.value
        if (state.status != AccountStatus.CONNECTED && state.status != AccountStatus.OFFLINE) return
        val now = SystemClock.elapsedRealtime()
        if (!replace && attemptedRevision == revision) {
            if (mutableRegistration.value.status != null) return
            if (attemptedAt?.let { now - it < RETRY_MILLIS } == true) return
        }
        attemptedRevision = revision
        attemptedAt = now
        val action = if (replace) "replace" else "enroll"
        try {
            val result = AccountServices.mobileGatewayApi(context).json(PATH, command(action, account.id))
            // The session changed during the network call, so the response belongs to the old
            // session and is discarded.
            if (repository.sessionRevision.value != revision) return
            mutableRegistration.value = Registration(
                status = result["status"]?.asString,
                clientId = account.id,
                gatewayId = result["gatewayId"]?.asString?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() },
                revision = revision
            )
        } catch (error: AccountException) {
            // Only ACCESS_DENIED marks the gateway disabled. Other account errors leave the status
            // null, so a call after RETRY_MILLIS tries again.
            if (error.reason == AccountError.ACCESS_DENIED && repository.sessionRevision.value == revision) {
                mutableRegistration.value = Registration(status = "disabled")
            }
        }
    }

    /** Stores scan observations in the outbox for upload. */
    suspend fun queue(beacons: List<Beacon>, location: Location?) {
        // Anonymous means explicitly signed out. That path skips enrollment and all registration
        // checks.
        val anonymous = repository.state.value.status == AccountStatus.SIGNED_OUT
        val revision = repository.sessionRevision.value
        // Awaited inline and guarded by the lock, so it waits out any concurrent enrollment and
        // may produce a ready registration before the check below.
        if (!anonymous) enroll()
        val registration = mutableRegistration.value
        val clientId = registration.clientId
        val gatewayId = registration.gatewayId
        // Example: registered at revision 3 while the session is now at 4 gives a revision
        // mismatch, so nothing is queued.
        if (!anonymous && (registration.status != "ready" || registration.revision != revision || clientId == null || gatewayId == null)) return
        val observations = beacons.mapNotNull(::observation)
        if (observations.isEmpty()) return
        val dao = GatewayDatabase.get(context).httpOutboxDao()
        // Relay batches created more than a day ago are pruned before new ones are added.
        dao.deleteExpiredRelayBatches(System.currentTimeMillis() - MAX_BATCH_AGE_MILLIS, GuestMobileRelay.OUTBOX_MARKER)
        // With 250 observations this writes three entries of 100, 100 and 50. A session change
        // between chunks returns early, which also skips scheduling.
        observations.chunked(100).forEach { chunk ->
            if (repository.sessionRevision.value != revision) return
            val payload = if (anonymous) JsonObject().apply { addProperty("action", "detect") }
            else command("detect", checkNotNull(clientId)).apply { addProperty("gatewayId", gatewayId) }
            payload.add("observations", JsonArray().also { array -> chunk.forEach(array::add) })
            location?.let {
                payload.add("location", JsonObject().apply {
                    addProperty("latitude", it.latitude); addProperty("longitude", it.longitude); addProperty("accuracy", it.accuracy)
                    addProperty("capturedAt", Instant.ofEpochMilli(it.time).toString()); addProperty("mock", LocationCompat.isMock(it))
                })
            }
            // Anonymous entries go to the relay endpoint with no owner, and account entries record
            // the client they were written for.
            dao.insert(
                HttpOutboxEntry(UUID.randomUUID().toString(), if (anonymous) GuestMobileRelay.OUTBOX_MARKER else "",
                    payload.toString(), System.currentTimeMillis(), accountId = if (anonymous) null else clientId)
            )
        }
        HttpOutboxScheduler.schedule(context)
    }

    private fun command(action: String, clientId: String) = JsonObject().apply {
        addProperty("action", action); addProperty("clientId", clientId); addProperty("installationId", installationId)
    }

    /**
     * Tries the uuid/major/minor triple first, then the Eddystone namespace and instance joined as
     * hardwareId, then the MAC without colons. Anything else maps to null, and queue drops it.
     */
    private fun observation(beacon: Beacon): JsonObject? {
        val payload = JsonObject().apply {
            addProperty("observedAt", Instant.ofEpochMilli(beacon.lastSeenMillis).toString())
            addProperty("rssi", beacon.rssi)
        }
        return when {
            beacon.uuid != null && beacon.major != null && beacon.minor != null ->
                payload.apply { addProperty("uuid", beacon.uuid); addProperty("major", beacon.major); addProperty("minor", beacon.minor) }
            beacon.eddystoneNamespace != null && beacon.eddystoneInstance != null ->
                payload.apply { addProperty("hardwareId", "${beacon.eddystoneNamespace}${beacon.eddystoneInstance}") }
            // Beacons carrying manufacturer data with company ID 2202 are identified by their MAC address
            beacon.advertisements.flatMap { it.manufacturerData }.any { it.companyId == 2202 } ->
                payload.apply { addProperty("hardwareId", beacon.mac.replace(":", "")) }
            else -> null
        }
    }

    companion object {
        private const val RETRY_MILLIS = 60_000L
        /**
         * 24 × 60 × 60 × 1000 = 86_400_000 ms.
         */
        private const val MAX_BATCH_AGE_MILLIS = 24L * 60 * 60 * 1000
        const val PATH = "/api/client/mobile-gateway"
        @Volatile private var instance: MobileGateway? = null
        /**
         * Double-checked locking on the volatile field. Using applicationContext keeps the
         * singleton from holding an Activity.
         */
        fun get(context: Context) =
            instance ?: synchronized(this) { instance ?: MobileGateway(context.applicationContext).also { instance = it } }
    }
}
