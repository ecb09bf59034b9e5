/*
 * Applies a record rename to catalog data already held, so the new name shows without a refetch.
 * Each CatalogData variant is copied with only the matching material, beacon association, history
 * entry or gateway renamed, and any other variant comes back unchanged.
 */
package com.garrolio.app.catalog

import com.garrolio.app.records.RecordChange
import com.garrolio.app.records.RecordKind

/**
 * A material matches on its own id, while a beacon rename reaches a material through its
 * association's beaconId.
 */
private fun ClientMaterial.renamed(change: RecordChange) = when {
    change.target.kind == RecordKind.MATERIAL && id == change.target.id -> copy(name = change.name)
    change.target.kind == RecordKind.BEACON && association?.beaconId == change.target.id ->
        copy(association = association?.copy(beaconName = change.name))
    else -> this
}

fun CatalogData.renamed(change: RecordChange): CatalogData = when (this) {
    is CatalogData.Materials -> copy(materials = materials.map { it.renamed(change) })
    is CatalogData.Material -> copy(
        material = material.renamed(change),
        history = history?.map {
            if (change.target.kind == RecordKind.BEACON && it.beaconId == change.target.id) {
                it.copy(beaconName = change.name)
            } else {
                it
            }
        },
    )
    is CatalogData.Gateways -> if (change.target.kind == RecordKind.GATEWAY) {
        copy(gateways = gateways.map {
            if (it.id == change.target.id) it.copy(name = change.name) else it
        })
    } else {
        this
    }
    is CatalogData.Gateway -> if (change.target.kind == RecordKind.GATEWAY && gateway.id == change.target.id) {
        copy(gateway = gateway.copy(name = change.name))
    } else {
        this
    }
    else -> this
}
