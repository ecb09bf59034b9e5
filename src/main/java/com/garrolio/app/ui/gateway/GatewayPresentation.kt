/*
 * Turns gateway readiness flags into an overall state and timestamps into French relative-age
 * text.
 */
package com.garrolio.app.ui.gateway

object GatewayPresentation {
    fun overallState(
        isScanning: Boolean,
        bluetoothReady: Boolean,
        locationReady: Boolean,
        permissionsReady: Boolean
    ): GatewayOverallState = when {
        // Not scanning wins over every readiness flag; scanning with any flag false gives
        // ATTENTION.
        !isScanning -> GatewayOverallState.INACTIVE
        bluetoothReady && locationReady && permissionsReady -> GatewayOverallState.ACTIVE
        else -> GatewayOverallState.ATTENTION
    }

    fun relativeTime(timestampMillis: Long?, nowMillis: Long = System.currentTimeMillis()): String {
        if (timestampMillis == null) return "Jamais dans cette session"
        // A timestamp in the future clamps to zero age, and units truncate, so 7,250,000 ms is
        // 7,250 s and reads as 2 h.
        val ageSeconds = (nowMillis - timestampMillis).coerceAtLeast(0L) / 1_000L
        return when {
            ageSeconds < 5L -> "À l’instant"
            ageSeconds < 60L -> "Il y a $ageSeconds s"
            ageSeconds < 3_600L -> "Il y a ${ageSeconds / 60L} min"
            else -> "Il y a ${ageSeconds / 3_600L} h"
        }
    }
}
