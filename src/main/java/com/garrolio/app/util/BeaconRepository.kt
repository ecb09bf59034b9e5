/*
 * Keeps the app-wide scan status in private MutableStateFlows and exposes each one as a read-only
 * StateFlow, so scanning components write through the setters and the UI only collects. The
 * scanning flags are linked: deactivating the service also clears isScanning and the scan start
 * time. A scan start time is stamped only once and survives setScanning(false). It is reset only
 * when setScanServiceActive(false) runs, so a later setScanning(true) then starts a fresh timer.
 */
package com.garrolio.app.util

import com.garrolio.app.model.LiveScanDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder of the rolling scan list and scanning state.
 *
 * Writers publish through the setter functions; readers observe the StateFlows.
 */
object BeaconRepository {

    // ------------------------------------------------------------------
    // Live scan devices
    // ------------------------------------------------------------------
    private val _liveDevices = MutableStateFlow<List<LiveScanDevice>>(emptyList())
    /**
     * Typed as StateFlow so collectors cannot write through it; StateFlow skips values equal to
     * the current one, so publishing an equal list does not notify collectors again.
     */
    val liveDevices: StateFlow<List<LiveScanDevice>> = _liveDevices

    // ------------------------------------------------------------------
    // Service state
    // ------------------------------------------------------------------
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    private val _isScanServiceActive = MutableStateFlow(false)
    val isScanServiceActive: StateFlow<Boolean> = _isScanServiceActive

    /**
     * Null means no scan has started since the service was last deactivated.
     */
    private val _scanStartedAtMillis = MutableStateFlow<Long?>(null)
    val scanStartedAtMillis: StateFlow<Long?> = _scanStartedAtMillis

    private val _lastSyncInfo = MutableStateFlow("")
    val lastSyncInfo: StateFlow<String> = _lastSyncInfo

    private val _pendingUploads = MutableStateFlow(0)
    val pendingUploads: StateFlow<Int> = _pendingUploads

    private val _locationAccuracyMeters = MutableStateFlow<Float?>(null)
    val locationAccuracyMeters: StateFlow<Float?> = _locationAccuracyMeters

    private val _lastLocationAtMillis = MutableStateFlow<Long?>(null)
    val lastLocationAtMillis: StateFlow<Long?> = _lastLocationAtMillis

    private val _lastUploadAtMillis = MutableStateFlow<Long?>(null)
    val lastUploadAtMillis: StateFlow<Long?> = _lastUploadAtMillis

    /**
     * Nothing in the app starts a signal test, so this stays false.
     */
    val signalTestActive: StateFlow<Boolean> = MutableStateFlow(false)

    fun updateLiveDevices(list: List<LiveScanDevice>) {
        _liveDevices.value = list
    }

    /**
     * Turning the service off forces isScanning to false and clears the start time, so the UI
     * never shows a running timer for a stopped service.
     */
    fun setScanServiceActive(active: Boolean) {
        _isScanServiceActive.value = active
        if (!active) {
            _isScanning.value = false
            _scanStartedAtMillis.value = null
        }
    }

    /**
     * A start time already set is kept, so pausing with false and resuming with true keeps
     * counting from the first start.
     */
    fun setScanning(value: Boolean) {
        if (value) {
            if (_scanStartedAtMillis.value == null) {
                _scanStartedAtMillis.value = System.currentTimeMillis()
            }
        }
        _isScanning.value = value
    }

    fun setLastSyncInfo(info: String) {
        _lastSyncInfo.value = info
    }

    fun setPendingUploads(value: Int) {
        _pendingUploads.value = value
    }

    /**
     * Both values are written together and either may be null, so readers can show a missing fix.
     */
    fun setLocationStatus(accuracyMeters: Float?, capturedAtMillis: Long?) {
        _locationAccuracyMeters.value = accuracyMeters
        _lastLocationAtMillis.value = capturedAtMillis
    }

    fun setLastUploadAt(millis: Long) {
        _lastUploadAtMillis.value = millis
    }
}
