/*
 * Mirrors repository and record flows into activity fields and views. Each collector extension
 * launches one coroutine in the given scope that stores the newest emitted value and then
 * refreshes the derived displays, mostly through updateRuntimeStatus. The record collector also
 * swaps between the record panel and the bottom-navigation destinations. Once launched, the
 * collectors run side by side, and the fields they write are read back by the update helpers.
 */
package com.garrolio.app.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garrolio.app.R
import com.garrolio.app.util.BeaconRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private var isScanServiceActive: Boolean = false
    /**
     * Stays null until the first emission, and again whenever the flow emits null.
     */
    private var scanStartedAtMillis: Long? = null
    private var lastSyncInfo: String? = null
    private var pendingBatches: Int = 0

    private fun CoroutineScope.collectRecordState() {
        launch {
            // Local to this coroutine, so the destination is restored only when a record closes,
            // not on every inactive emission; for example, the emissions active, inactive,
            // inactive call showDestination once.
            var wasVisible = false
            records.state.collect { recordState ->
                val active = recordState.target != null
                if (active) {
                    // Pile de profondeur > 1 : « Retour » ; sinon titre de l'onglet sélectionné.
                    binding.recordContent.setReturnLabel(
                        if (records.depth > 1) {
                            "Retour"
                        } else {
                            // Any tab id not listed falls back to the beacons label.
                            when (binding.bottomNavigation.selectedItemId) {
                                R.id.nav_dashboard -> "Tableau de bord"
                                R.id.nav_materials -> "Matériels"
                                R.id.nav_sites -> "Sites"
                                else -> "Mes beacons"
                            }
                        },
                    )
                    hideDestinations()
                } else if (wasVisible) {
                    showDestination(binding.bottomNavigation.selectedItemId)
                }
                binding.recordContent.visibility = if (active) View.VISIBLE else View.GONE
                binding.recordContent.render(recordState)
                binding.recordContent.setActive(active)
                // Opening a record deactivates the other two panels; closing it does not
                // reactivate them here.
                if (active) {
                    binding.beaconsContent.setActive(false)
                    binding.catalogContent.setActive(false)
                }
                wasVisible = active
            }
        }
    }

    private fun CoroutineScope.collectScanServiceActive() {
        launch {
            BeaconRepository.isScanServiceActive.collect { active ->
                isScanServiceActive = active
                // The field is assigned first so that updateRelayAction and updateRuntimeStatus
                // read the new state.
                binding.btnStartStop.text = getString(if (active) R.string.btn_stop else R.string.btn_start)
                updateRelayAction()
                updateRuntimeStatus()
            }
        }
    }

    private fun CoroutineScope.collectScanStartedAtMillis() {
        launch {
            BeaconRepository.scanStartedAtMillis.collect { startedAt ->
                scanStartedAtMillis = startedAt
                updateRuntimeStatus()
            }
        }
    }

    private fun CoroutineScope.collectLiveDevices() {
        launch {
            BeaconRepository.liveDevices.collect { devices ->
                latestDevices = devices
                // While frozen, latestDevices still receives the newest list but only the banner
                // updates, leaving the rendered list unchanged.
                if (isFrozen) {
                    updateFreezeBanner()
                } else {
                    renderDevices()
                }
                updateRuntimeStatus()
            }
        }
    }

    private fun CoroutineScope.collectLastSyncInfo() {
        launch {
            BeaconRepository.lastSyncInfo.collect { info ->
                lastSyncInfo = info
                updateRuntimeStatus()
            }
        }
    }

    private fun CoroutineScope.collectPendingUploads() {
        launch {
            BeaconRepository.pendingUploads.collect { pending ->
                pendingBatches = pending
                updateRuntimeStatus()
            }
        }
    }

    private fun CoroutineScope.collectLocationAccuracy() {
        launch {
            BeaconRepository.locationAccuracyMeters.collect { accuracy ->
                locationAccuracyMeters = accuracy
                updateRuntimeStatus()
            }
        }
    }
}
