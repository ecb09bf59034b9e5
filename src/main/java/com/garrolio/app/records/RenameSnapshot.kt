/*
 * Bundles a record target, name and payload with an optional, module-internal transport.
 */
package com.garrolio.app.records

import com.garrolio.app.account.GeoBeaconsAccountApi

data class RenameSnapshot(
    val target: RecordTarget,
    val name: String,
    val payload: String,
    internal val transport: GeoBeaconsAccountApi? = null,
)
