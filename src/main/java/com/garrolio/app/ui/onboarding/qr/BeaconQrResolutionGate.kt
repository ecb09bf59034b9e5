/*
 * Starts closed. Only startAttempt opens it and only timeout closes it.
 */
package com.garrolio.app.ui.onboarding.qr

/**
 * Tracks whether BLE observations are accepted for the current QR resolution attempt.
 */
class BeaconQrResolutionGate {
    var acceptsObservations: Boolean = false
        private set

    fun startAttempt() { acceptsObservations = true }
    fun timeout() { acceptsObservations = false }
}
