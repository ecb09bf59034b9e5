/*
 * Checks and applies record names; renaming returns a changed copy of the record.
 */
package com.garrolio.app.records

import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.catalog.CatalogData
import com.garrolio.app.catalog.ClientGateway
import com.garrolio.app.catalog.ClientMaterial

/**
 * Length is counted after trimming, so "  " fails and 120 characters passes.
 */
fun validRecordName(name: String) = name.trim().length in 1..120
/**
 * Site records come back unchanged; material names sit inside the nested detail.
 */
fun RecordData.withName(name: String): RecordData = when (this) {
    is RecordData.Beacon -> copy(beacon = beacon.copy(name = name))
    is RecordData.Material -> copy(detail = detail.copy(material = detail.material.copy(name = name)))
    is RecordData.Site -> this
    is RecordData.MaterialLocation -> copy(material = material.copy(name = name))
    is RecordData.Gateway -> copy(gateway = gateway.copy(name = name))
}
