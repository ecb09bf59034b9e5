/*
 * Starts seventeen sibling coroutines in the receiver scope, one for each collector of MainActivity.
 * All of them get the same MainActivity, run at the same time, and are cancelled together with
 * that scope.
 */
package com.garrolio.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each launch returns at once, so a long-running observer never holds up the ones started after
 * it.
 */
internal fun CoroutineScope.launchStateObservers(activity: MainActivity) {
    launch { activity.collectAccountState() }
    launch { activity.collectDashboardState() }
    launch { activity.collectClientBeacons() }
    launch { activity.collectCatalogState() }
    launch { with(activity) { collectRecordState() } }
    launch { activity.collectRecordChanges() }
    launch { activity.collectMaterialCreationState() }
    launch { activity.collectRegistration() }
    launch { activity.collectScanning() }
    launch { with(activity) { collectLiveDevices() } }
    launch { with(activity) { collectScanServiceActive() } }
    launch { with(activity) { collectScanStartedAtMillis() } }
    launch { with(activity) { collectLastSyncInfo() } }
    launch { with(activity) { collectPendingUploads() } }
    launch { activity.collectLocationAccuracy() }
    launch { activity.collectLastLocationAtMillis() }
    launch { activity.collectLastUploadAtMillis() }
}
