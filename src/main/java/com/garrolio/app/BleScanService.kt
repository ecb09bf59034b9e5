/*
 * Runs a foreground service that scans BLE advertisements and sends what it collects, in batches,
 * on a repeating interval. Each scan result becomes an observation that is written to two buffers:
 * an observation window that is drained once per cycle, and a live session whose snapshot is
 * pushed to the UI every second. Every cycle drains the window, asks for a location, and builds
 * one JSON payload. That payload goes to a local HTTP outbox for later upload and to MQTT, and the
 * beacons also go to a mobile gateway queue. Two scans, one filtered and one unfiltered, are
 * started and stopped together whenever Bluetooth state or permissions change. A retry timer
 * restarts any scan that is not registered.
 */
package com.garrolio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.data.HttpOutboxEntry
import com.garrolio.app.model.Beacon
import com.garrolio.app.model.BleAdvertisement
import com.garrolio.app.model.BleManufacturerData
import com.garrolio.app.model.BleObservation
import com.garrolio.app.model.BleServiceData
import com.garrolio.app.network.HttpOutboxScheduler
import com.garrolio.app.network.MobileGateway
import com.garrolio.app.network.MqttSender
import com.garrolio.app.ui.MainActivity
import com.garrolio.app.util.BeaconRepository
import com.garrolio.app.util.BleObservationWindow
import com.garrolio.app.util.EddystoneParser
import com.garrolio.app.util.IBeaconParser
import com.garrolio.app.util.LiveScanSession
import com.garrolio.app.util.PrefsManager
import com.garrolio.app.util.currentScanLocation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service au premier plan qui scanne les annonces BLE et envoie les lots
 * collectés en HTTP (via la file locale) et en MQTT à chaque intervalle.
 */
class BleScanService : Service() {

    /**
     * Shared constants. The two action strings are the intent actions that onStartCommand and the
     * notification's stop button use.
     */
    companion object {
        private const val TAG = "BleScanService"
        private const val TAG_DEBUG = "BLE_SCAN_DEBUG"
        private const val CHANNEL_ID = "ble_scan_channel"
        private const val NOTIF_ID = 1001
        private const val TELTONIKA_COMPANY_ID = 0x089A
        /**
         * The live device list is refreshed at this period, in milliseconds.
         */
        private const val LIVE_UI_REFRESH_MILLIS = 1_000L
        /**
         * Delay before another attempt to register a scan that failed or could not start while
         * Bluetooth is available.
         */
        private const val SCAN_RETRY_MILLIS = 35_000L

        const val ACTION_STOP = "com.geobeacons.gateway.action.STOP"
        const val ACTION_AUTO_START = "com.geobeacons.gateway.action.AUTO_START"
    }

    /**
     * Every periodic task, the live UI refresh, the push cycle and the scan retry, is posted on
     * this main-looper handler. Because they all run on the main thread, the scan state fields are
     * not touched concurrently by them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Collects observations between push cycles. pushCycle drains it, so each observation is sent
     * in at most one batch.
     */
    private val observationWindow = BleObservationWindow()
    /**
     * Holds the recent observations shown live in the UI. It is never drained by the push cycle.
     */
    private val liveScanSession = LiveScanSession()
    /**
     * The SupervisorJob keeps one failed database or gateway coroutine from cancelling the others.
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Filters for the targeted scan. The discovery scan also reuses them to skip advertisements
     * that the targeted scan already delivers.
     */
    private val beaconFilters = listOf(
        ScanFilter.Builder()
            .setManufacturerData(IBeaconParser.APPLE_COMPANY_ID, byteArrayOf(0x02, 0x15))
            .build(),
        ScanFilter.Builder()
            .setServiceData(EddystoneParser.EDDYSTONE_SERVICE_UUID, ByteArray(0))
            .build(),
        ScanFilter.Builder()
            .setManufacturerData(TELTONIKA_COMPANY_ID, ByteArray(0))
            .build(),
    )
    /**
     * Both scans share this balanced scan mode.
     */
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .build()

    private lateinit var prefs: PrefsManager
    private lateinit var mqttSender: MqttSender
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set only after startForeground and receiver registration succeed. onDestroy relies on it to
     * undo only what was actually set up, and repeated start commands use it to return early.
     */
    private var isGatewayRunning = false
    /**
     * Beacon count of the last push, kept so that notification rebuilds triggered by scan-state
     * changes keep showing it.
     */
    private var lastBeaconCount = 0
    /**
     * True only when BLE permissions are granted and the adapter is enabled. It decides whether a
     * missing scan registration is retried and which notification text is shown.
     */
    private var bluetoothAvailable = false

    /**
     * Targeted scan that delivers only advertisements matching beaconFilters.
     */
    private val beaconScan = AdvertisementScan(beaconFilters)
    /**
     * Unfiltered scan. Its callback drops results that the targeted scan also matches while that
     * scan is registered.
     */
    private val discoveryScan = AdvertisementScan(emptyList())
    /**
     * Posted by refreshScanStatus when a scan is missing. refreshBluetoothScans removes it first,
     * so at most one retry is ever pending.
     */
    private val retryScan = Runnable {
        refreshBluetoothScans()
    }

    /**
     * Reacts to every adapter state change by re-evaluating both scans. Turning Bluetooth off
     * stops them and turning it on restarts them.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                refreshBluetoothScans()
            }
        }
    }

    /**
     * Re-posts itself every second until onDestroy clears the handler.
     */
    private val liveUiRunnable = object : Runnable {
        override fun run() {
            BeaconRepository.updateLiveDevices(liveScanSession.snapshot())
            mainHandler.postDelayed(this, LIVE_UI_REFRESH_MILLIS)
        }
    }

    /**
     * Runs a push and only then schedules the next one. The interval is read again each time, so a
     * changed setting applies from the next cycle. For example, intervalSeconds 30 gives a delay
     * of 30000 ms.
     */
    private val pushRunnable = object : Runnable {
        override fun run() {
            pushCycle()
            mainHandler.postDelayed(this, prefs.intervalSeconds * 1000L)
        }
    }

    // ── Cycle de vie ──────────────────────────────────────────────

    override fun onCreate() {
        // Runs once per service instance, before any onStartCommand, so the lateinit fields are
        // ready for it.
        super.onCreate()
        prefs = PrefsManager(this)
        mqttSender = MqttSender()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
        // Counts the HTTP batches left over in the outbox from earlier runs so the UI shows the
        // backlog. Their upload is rescheduled, but only when consent is given.
        serviceScope.launch {
            val pending = GatewayDatabase.get(this@BleScanService)
                .httpOutboxDao()
                .countAll()
            BeaconRepository.setPendingUploads(pending)
            if (prefs.scanConsent == true && pending > 0) {
                HttpOutboxScheduler.schedule(this@BleScanService)
            }
        }
    }

    /**
     * An explicit start with no action turns scanning on, and ACTION_STOP turns it off. AUTO_START
     * and a null intent (a sticky restart) leave the saved preference as it is.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) prefs.scanEnabled = false
        else if (intent != null && intent.action == null) prefs.scanEnabled = true

        // ACTION_STOP ends here as well, because it has just cleared scanEnabled.
        if (prefs.scanConsent != true || !prefs.scanEnabled) {
            // Pas de scan sans consentement ni activation par l’utilisateur.
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start while already running must not register the receiver or post the
        // runnables a second time.
        if (isGatewayRunning) return START_STICKY

        try {
            // If the system refuses foreground start for lack of permissions, the service stops
            // without registering anything. isGatewayRunning then stays false, so onDestroy skips
            // the teardown.
            startForeground(NOTIF_ID, buildNotification())
        } catch (e: SecurityException) {
            Log.w(TAG, "Autorisations du service BLE indisponibles", e)
            BeaconRepository.setLastSyncInfo(getString(R.string.permissions_required))
            stopSelf()
            return START_NOT_STICKY
        }
        ContextCompat.registerReceiver(
            this,
            bluetoothReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )

        // The flag is set before the scans and runnables start, so sendPayload and onDestroy see a
        // running gateway.
        isGatewayRunning = true
        BeaconRepository.updateLiveDevices(emptyList())
        BeaconRepository.setScanServiceActive(true)
        refreshBluetoothScans()

        // The live refresh starts immediately. The first push waits one full interval so the
        // window can fill first.
        mainHandler.post(liveUiRunnable)
        mainHandler.postDelayed(pushRunnable, prefs.intervalSeconds * 1000L)

        return START_STICKY
    }

    /**
     * The receiver is unregistered only when it was registered, which is when isGatewayRunning is
     * true. Otherwise unregisterReceiver would throw. Clearing every handler message stops the
     * live, push and retry loops together.
     */
    override fun onDestroy() {
        if (isGatewayRunning) {
            isGatewayRunning = false
            unregisterReceiver(bluetoothReceiver)
            mainHandler.removeCallbacksAndMessages(null)
            discoveryScan.stop()
            beaconScan.stop()
            BeaconRepository.setScanServiceActive(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // MQTT disconnect and scope cancellation run even if startup failed, since both were
        // created in onCreate.
        mqttSender.disconnect()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Brings both scans in line with the current adapter and permission state. It is safe to call
     * repeatedly, because start returns early for a scan that is already registered and stop does
     * nothing for an idle one.
     */
    private fun refreshBluetoothScans() {
        mainHandler.removeCallbacks(retryScan)
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        bluetoothAvailable = hasBlePermissions() && adapter?.isEnabled == true
        if (bluetoothAvailable) {
            val scanner = adapter?.bluetoothLeScanner
            if (scanner != null) {
                beaconScan.start(scanner)
                discoveryScan.start(scanner)
            }
        } else {
            discoveryScan.stop()
            beaconScan.stop()
        }
        refreshScanStatus()
    }

    /**
     * Republishes the scanning flag and the notification. If Bluetooth is usable but either scan
     * is missing, for example after onScanFailed, a full refresh is scheduled in
     * SCAN_RETRY_MILLIS.
     */
    private fun refreshScanStatus() {
        BeaconRepository.setScanning(beaconScan.isRegistered || discoveryScan.isRegistered)
        updateNotification(lastBeaconCount)
        if (bluetoothAvailable && (!beaconScan.isRegistered || !discoveryScan.isRegistered)) {
            mainHandler.removeCallbacks(retryScan)
            mainHandler.postDelayed(retryScan, SCAN_RETRY_MILLIS)
        }
    }

    /**
     * Owns one scan registration. A non-null callback is both the registered flag and the key for
     * stopScan.
     */
    private inner class AdvertisementScan(
        private val filters: List<ScanFilter>,
    ) {
        private var callback: ScanCallback? = null
        private var scanner: BluetoothLeScanner? = null
        val isRegistered get() = callback != null

        fun start(scanner: BluetoothLeScanner) {
            if (isRegistered) return
            val registeredCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    // Results from a callback that has since been stopped or replaced are ignored.
                    // Only the currently registered object is treated as live.
                    if (callback != this) return
                    // Le scan large ignore les annonces déjà couvertes par le scan filtré actif.
                    if (filters.isEmpty() && beaconScan.isRegistered) {
                        // Without this check, an advertisement matching the filters would be
                        // recorded twice per delivery, once from each scan.
                        if (beaconFilters.any { it.matches(result) }) return
                    }
                    handleScanResult(result)
                }

                // A failed scan is unregistered locally and refreshScanStatus is called, which
                // schedules a retry while Bluetooth is still available.
                override fun onScanFailed(errorCode: Int) {
                    if (callback != this) return
                    Log.w(TAG, "Échec du scan BLE (filtré=${filters.isNotEmpty()}, code=$errorCode)")
                    stop()
                    refreshScanStatus()
                }
            }
            this.scanner = scanner
            // The callback is stored before startScan, so results delivered right away pass the
            // identity check. If startScan throws, stop resets it and the scan counts as
            // unregistered.
            callback = registeredCallback
            try {
                scanner.startScan(filters, scanSettings, registeredCallback)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Bluetooth désactivé pendant le démarrage du scan", e)
                stop()
            } catch (e: SecurityException) {
                Log.w(TAG, "Autorisation Bluetooth retirée", e)
                stop()
            }
        }

        fun stop() {
            // The callback and scanner are cleared before stopScan, so late results are rejected
            // and an exception from stopScan cannot leave the scan marked as registered.
            val active = callback ?: return
            callback = null
            val activeScanner = scanner
            scanner = null
            // L’état local est coupé avant l’arrêt du scan système.
            try {
                activeScanner?.stopScan(active)
            } catch (_: IllegalStateException) {
                // Une sortie de Bluetooth peut invalider le scanner pendant l’arrêt.
            } catch (_: SecurityException) {
                // L’autorisation peut avoir été retirée ; l’état local est déjà coupé.
            }
        }
    }

    /**
     * Builds one observation per result. iBeacon takes precedence over every Eddystone frame. TLM
     * and unknown advertisements take tx power from the scan record, while iBeacon, UID and URL
     * use the value parsed from the frame. Every branch attaches the same raw advertisement
     * snapshot.
     */
    private fun handleScanResult(result: ScanResult) {
        val device = result.device
        val record = result.scanRecord
        val seenAt = System.currentTimeMillis()
        val ibeacon = IBeaconParser.parse(record)
        val eddystone = EddystoneParser.parse(record)

        val observation = when {
            ibeacon != null -> BleObservation(
                mac = device.address,
                name = record?.deviceName,
                rssi = result.rssi,
                txPower = ibeacon.txPower,
                observedAtMillis = seenAt,
                advertisement = rawAdvertisement(record, seenAt),
                beaconType = "iBeacon",
                uuid = ibeacon.uuid,
                major = ibeacon.major,
                minor = ibeacon.minor,
            )

            eddystone is EddystoneParser.EddystoneInfo.Uid -> BleObservation(
                mac = device.address,
                name = record?.deviceName,
                rssi = result.rssi,
                txPower = eddystone.calibratedTxPower,
                observedAtMillis = seenAt,
                advertisement = rawAdvertisement(record, seenAt),
                beaconType = "Eddystone-UID",
                eddystoneNamespace = eddystone.namespace,
                eddystoneInstance = eddystone.instance,
            )

            eddystone is EddystoneParser.EddystoneInfo.Url -> BleObservation(
                mac = device.address,
                name = record?.deviceName,
                rssi = result.rssi,
                txPower = eddystone.calibratedTxPower,
                observedAtMillis = seenAt,
                advertisement = rawAdvertisement(record, seenAt),
                beaconType = "Eddystone-URL",
                eddystoneUrl = eddystone.url,
            )

            eddystone is EddystoneParser.EddystoneInfo.Tlm -> BleObservation(
                mac = device.address,
                name = record?.deviceName,
                rssi = result.rssi,
                txPower = record.normalizedTxPower(),
                observedAtMillis = seenAt,
                advertisement = rawAdvertisement(record, seenAt),
                beaconType = "Eddystone-TLM",
                eddystoneBatteryMv = eddystone.batteryMv,
                eddystoneTemperatureC = eddystone.temperatureC,
            )

            else -> BleObservation(
                mac = device.address,
                name = record?.deviceName,
                rssi = result.rssi,
                txPower = record.normalizedTxPower(),
                observedAtMillis = seenAt,
                advertisement = rawAdvertisement(record, seenAt),
            )
        }

        // The same observation goes to both buffers: the window for the next batch, the session
        // for the live UI.
        observationWindow.record(observation)
        liveScanSession.record(observation)
        logScanResult(observation)
    }

    /**
     * ScanRecord reports a missing TX power level as Int.MIN_VALUE. It is turned into null here so
     * that it is sent as a JSON null and not as a huge negative number.
     */
    private fun ScanRecord?.normalizedTxPower(): Int? =
        this?.txPowerLevel?.takeIf { it != Int.MIN_VALUE }

    /**
     * Keeps everything the advertisement carried in text form: raw bytes and payloads as base64
     * without line breaks, and UUIDs lowercased with Locale.US so their form does not depend on
     * the device locale. Service data is sorted by UUID so identical advertisements serialize
     * identically.
     */
    private fun rawAdvertisement(record: ScanRecord?, observedAt: Long): BleAdvertisement =
        BleAdvertisement(
            observedAtMillis = observedAt,
            rawDataBase64 = record?.bytes?.encodeBase64(),
            serviceUuids = record?.serviceUuids
                ?.map { it.uuid.toString().lowercase(Locale.US) }
                .orEmpty(),
            serviceData = record?.serviceData.orEmpty().map { (uuid, bytes) ->
                BleServiceData(uuid.toString().lowercase(Locale.US), bytes.encodeBase64())
            }.sortedBy { it.uuid },
            manufacturerData = buildList {
                // SparseArray has no Kotlin iterator, so entries are read by index. They come out
                // in the array's ascending key order.
                val values = record?.manufacturerSpecificData
                if (values != null) {
                    for (index in 0 until values.size()) {
                        add(
                            BleManufacturerData(
                                companyId = values.keyAt(index),
                                dataBase64 = values.valueAt(index).encodeBase64(),
                            ),
                        )
                    }
                }
            },
        )

    private fun ByteArray.encodeBase64(): String =
        Base64.encodeToString(this, Base64.NO_WRAP)

    private fun logScanResult(observation: BleObservation) {
        // Only debuggable builds log each result, because this runs for every advertisement
        // received.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val advertisement = observation.advertisement
        // Company IDs are printed as four uppercase hex digits, for example 26 becomes 001A.
        Log.d(
            TAG_DEBUG,
            "MAC=${observation.mac} RSSI=${observation.rssi} services=${advertisement.serviceUuids} " +
                "manufacturers=${advertisement.manufacturerData.joinToString { "%04X".format(it.companyId) }}",
        )
    }

    // ── Envoi ─────────────────────────────────────────────────────

    private fun pushCycle() {
        // An empty window only resets the notification count to zero and skips the location
        // request and all sending.
        val beacons = observationWindow.drain()
        if (beacons.isEmpty()) {
            updateNotification(0)
            return
        }
        // The location arrives asynchronously and may be null. The drained beacons exist only in
        // this closure, so they are lost if sendPayload returns early.
        currentScanLocation(fusedLocationClient, this) { location ->
            sendPayload(beacons, location)
        }
    }

    private fun sendPayload(beacons: List<Beacon>, location: Location?) {
        // The service may have stopped, or scanning may have been disabled, while the location was
        // pending. In that case the batch is dropped.
        if (!isGatewayRunning || !prefs.scanEnabled) return
        BeaconRepository.setLocationStatus(location?.accuracy, location?.time)
        // The same batch ID goes into the payload and into the outbox row, so one batch keeps one
        // ID throughout.
        val batchId = UUID.randomUUID().toString()
        val payload = buildJsonPayload(batchId, beacons, location)

        serviceScope.launch {
            MobileGateway.get(this@BleScanService).queue(beacons, location)
        }

        // HTTP is never sent directly. The payload is stored in the database and the scheduler
        // uploads it later, so batches outlive the service and any network loss.
        if (prefs.httpEnabled && prefs.httpUrl.isNotBlank()) {
            serviceScope.launch {
                val outbox = GatewayDatabase.get(this@BleScanService).httpOutboxDao()
                outbox.insert(HttpOutboxEntry(
                    batchId = batchId,
                    endpointUrl = prefs.httpUrl,
                    payloadJson = payload,
                    createdAt = System.currentTimeMillis(),
                ))
                // The count is read after the insert, so the status includes this batch.
                val pending = outbox.countAll()
                BeaconRepository.setPendingUploads(pending)
                BeaconRepository.setLastSyncInfo("HTTP : $pending lot(s) en attente")
                HttpOutboxScheduler.schedule(this@BleScanService)
            }
        }

        // MQTT is sent at once, with no outbox. Its result only updates the last sync text and is
        // stamped with the local time.
        if (prefs.mqttEnabled && prefs.mqttHost.isNotBlank()) {
            mqttSender.publish(
                host = prefs.mqttHost,
                port = prefs.mqttPort,
                username = prefs.mqttUsername,
                password = prefs.mqttPassword,
                useTls = prefs.mqttTls,
                topic = prefs.resolvedMqttTopic(),
                payload = payload,
            ) { ok, detail ->
                BeaconRepository.setLastSyncInfo(
                    "MQTT : ${if (ok) "OK" else "Erreur ($detail)"} · ${nowLabel()}",
                )
            }
        }

        updateNotification(beacons.size)
    }

    /**
     * Serializes one batch. Missing optional values are written as JSON null, so every key is
     * always present whatever the beacon type. RSSI appears twice: once as rssi and once as latest
     * inside rssi_stats.
     */
    private fun buildJsonPayload(
        batchId: String,
        beacons: List<Beacon>,
        location: Location?,
    ): String {
        val now = System.currentTimeMillis()
        val payload = JSONObject().apply {
            put("schema_version", 2)
            put("batch_id", batchId)
            put("gateway_id", prefs.deviceId)
            put("device_id", prefs.deviceId)
            put("timestamp", isoTimestamp(now))
            // The window runs from the earliest firstSeen to the latest lastSeen of the batch. If
            // the list is empty, both fall back to the build time.
            put("window_started_at", beacons.minOfOrNull { it.firstSeenMillis }?.let(::isoTimestamp) ?: isoTimestamp(now))
            put("window_ended_at", beacons.maxOfOrNull { it.lastSeenMillis }?.let(::isoTimestamp) ?: isoTimestamp(now))
            put("location", JSONObject().apply {
                if (location == null) {
                    put("lat", JSONObject.NULL)
                    put("lon", JSONObject.NULL)
                    put("accuracy_m", JSONObject.NULL)
                    put("captured_at", JSONObject.NULL)
                    put("age_ms", JSONObject.NULL)
                    put("provider", JSONObject.NULL)
                    put("is_mock", JSONObject.NULL)
                } else {
                    put("lat", location.latitude)
                    put("lon", location.longitude)
                    put("accuracy_m", location.accuracy)
                    put("captured_at", isoTimestamp(location.time))
                    // Clamped at zero for a fix timestamped after now. For example, now 10000 and
                    // time 10200 give 0 and not -200.
                    put("age_ms", (now - location.time).coerceAtLeast(0))
                    put("provider", location.provider ?: JSONObject.NULL)
                    put("is_mock", LocationCompat.isMock(location))
                }
            })
            put("beacons", JSONArray().apply {
                beacons.forEach { b ->
                    put(JSONObject().apply {
                        put("mac", b.mac)
                        put("name", b.name ?: JSONObject.NULL)
                        put("type", b.beaconType ?: JSONObject.NULL)
                        put("tx_power", b.txPower ?: JSONObject.NULL)
                        put("first_seen", isoTimestamp(b.firstSeenMillis))
                        put("last_seen", isoTimestamp(b.lastSeenMillis))
                        put("detection_count", b.detectionCount)
                        put("rssi", b.rssi ?: JSONObject.NULL)
                        put("rssi_stats", JSONObject().apply {
                            put("latest", b.rssi ?: JSONObject.NULL)
                            put("min", b.rssiMin ?: JSONObject.NULL)
                            put("max", b.rssiMax ?: JSONObject.NULL)
                            put("average", b.rssiAverage ?: JSONObject.NULL)
                            put("samples", b.rssiSampleCount)
                        })
                        put("uuid", b.uuid ?: JSONObject.NULL)
                        put("major", b.major ?: JSONObject.NULL)
                        put("minor", b.minor ?: JSONObject.NULL)
                        put("eddystone_namespace", b.eddystoneNamespace ?: JSONObject.NULL)
                        put("eddystone_instance", b.eddystoneInstance ?: JSONObject.NULL)
                        put("eddystone_url", b.eddystoneUrl ?: JSONObject.NULL)
                        put("eddystone_battery_mv", b.eddystoneBatteryMv ?: JSONObject.NULL)
                        put("eddystone_temperature_c", b.eddystoneTemperatureC ?: JSONObject.NULL)
                        put("advertisements", JSONArray().apply {
                            b.advertisements.forEach { advertisement ->
                                put(JSONObject().apply {
                                    put("observed_at", isoTimestamp(advertisement.observedAtMillis))
                                    put("raw_base64", advertisement.rawDataBase64 ?: JSONObject.NULL)
                                    put("service_uuids", JSONArray(advertisement.serviceUuids))
                                    put("service_data", JSONArray().apply {
                                        advertisement.serviceData.forEach {
                                            put(JSONObject().apply {
                                                put("uuid", it.uuid)
                                                put("data_base64", it.dataBase64)
                                            })
                                        }
                                    })
                                    put("manufacturer_data", JSONArray().apply {
                                        advertisement.manufacturerData.forEach {
                                            put(JSONObject().apply {
                                                put("company_id", it.companyId)
                                                put("company_id_hex", "%04X".format(it.companyId))
                                                put("data_base64", it.dataBase64)
                                            })
                                        }
                                    })
                                })
                            }
                        })
                    })
                }
            })
        }
        return payload.toString()
    }

    /**
     * Formats in UTC with millisecond precision and a literal Z suffix. A new formatter is built
     * per call, so no instance is shared between threads.
     */
    private fun isoTimestamp(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    /**
     * Local time for the status line only, in the device's locale and time zone.
     */
    private fun nowLabel(): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    /**
     * From API 31 the scan needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Earlier versions only
     * require fine location.
     */
    private fun hasBlePermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= 31)
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        else
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    // ── Notification ──────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing notification silent. Calling this on every onCreate is
        // harmless because it only creates or updates the same channel ID.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openApp = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        // Both pending intents are immutable and reuse request code 0. FLAG_UPDATE_CURRENT
        // refreshes them on every rebuild.
        val openPending = PendingIntent.getActivity(
            this, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The stop button starts this service with ACTION_STOP, which onStartCommand turns into
        // scanEnabled false followed by stopSelf.
        val stopPending = PendingIntent.getService(
            this, 0,
            Intent(this, BleScanService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Text is picked in priority order: an active targeted scan shows the last beacon count, a
        // discovery scan alone gets its own message, then Bluetooth usable but idle, then
        // Bluetooth unavailable.
        val contentText = when {
            beaconScan.isRegistered -> "${getString(R.string.notif_text)} · $lastBeaconCount beacon(s)"
            discoveryScan.isRegistered -> getString(R.string.notif_screen_on)
            bluetoothAvailable -> getString(R.string.status_scan_waiting)
            else -> getString(R.string.notif_bluetooth_waiting)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentIntent(openPending)
            .addAction(0, getString(R.string.btn_stop), stopPending)
            .setOngoing(true)
            .apply {
                // The expanded detail is added only while the targeted scan is running.
                if (beaconScan.isRegistered) {
                    setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.notif_background_detail)))
                }
            }
            .build()
    }

    /**
     * The count is saved before the rebuild because buildNotification reads lastBeaconCount and
     * does not take a parameter.
     */
    private fun updateNotification(beaconCount: Int) {
        lastBeaconCount = beaconCount
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification())
    }
}
