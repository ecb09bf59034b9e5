/*
 * Subscribes to the repository's scanning flag, passing each value to ScanningCollector.
 */
package com.garrolio.app.ui

import com.garrolio.app.util.BeaconRepository

internal suspend fun MainActivity.collectScanning() {
    BeaconRepository.isScanning.collect(ScanningCollector(this))
}
