/*
 * Immutable record of one beacon association and its optional time span.
 */
package com.garrolio.app.catalog

import java.time.Instant

/**
 * startsAt and endsAt may each be null, independent of active.
 */
data class MaterialAssociation(
    val beaconId: String,
    val beaconName: String,
    val hardwareId: String?,
    val active: Boolean,
    val startsAt: Instant?,
    val endsAt: Instant?,
    val provenance: String?,
    val timePrecision: String?,
    val endReason: String?,
)
