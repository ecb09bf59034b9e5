/*
 * Bundles site and beacon choices for a material form, with an optional account transport.
 */
package com.garrolio.app.records

import com.garrolio.app.account.GeoBeaconsAccountApi

data class MaterialPreparation(
    val sites: List<MaterialChoice>,
    val beacons: List<MaterialChoice>,
    internal val transport: GeoBeaconsAccountApi? = null,
)
