/*
 * Immutable record of one client site: its identity, type, optional geofence link and per-status
 * counts.
 */
package com.garrolio.app.catalog

import java.time.Instant

/**
 * Only expected is a required count; every other count and lastActivityAt may be null.
 */
data class ClientSite(
    val id: String,
    val publicId: Long?,
    val name: String,
    val type: String,
    val geofenceId: String?,
    val geofenceName: String?,
    val geographicEvaluation: String,
    val expected: Int,
    val expectedLocated: Int?,
    val present: Int?,
    val toVerify: Int?,
    val missing: Int?,
    val unknown: Int?,
    val unexpected: Int?,
    val locatedInZone: Int?,
    val lastActivityAt: Instant?,
)
