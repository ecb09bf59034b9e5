/*
 * Holds the closed set of catalog results as immutable data classes under one sealed interface:
 * site lists, one site with its inventory rows, gateways, and material cards or pages. Consumers
 * branch on the concrete type to read the matching payload.
 */
package com.garrolio.app.catalog

import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.GeoMapZone
import java.time.Instant

/**
 * Being sealed, a when over CatalogData can be exhaustive without an else branch, so adding a case
 * forces every such when to handle it.
 */
sealed interface CatalogData {
    data class Sites(
        val sites: List<ClientSite>,
        val generatedAt: Instant,
        val completeness: BeaconCompleteness,
    ) : CatalogData

    /**
     * The zone defaults to null, so callers without map data can omit it.
     */
    data class Site(
        val site: ClientSite,
        val rows: List<SiteInventoryItem>,
        val generatedAt: Instant,
        val completeness: BeaconCompleteness,
        val zone: GeoMapZone? = null,
    ) : CatalogData

    data class Gateways(val gateways: List<ClientGateway>) : CatalogData

    data class Gateway(val gateway: ClientGateway) : CatalogData

    /**
     * Карточка объекта: [material], история привязок [history] и [photo] —
     * сырые байты фото, если оно есть, иначе null.
     * [canManage] — разрешено ли управлять объектом.
     */
    data class Material(
        val material: ClientMaterial,
        val history: List<MaterialAssociation>?,
        val photo: ByteArray?,
        val canManage: Boolean = false,
    ) : CatalogData

    /** Страница списка объектов со счётчиками. */
    data class Materials(
        val materials: List<ClientMaterial>,
        val total: Int,
        val withBeacon: Int,
        val withoutBeacon: Int,
        /** Всего результатов в выдаче. */
        val resultTotal: Int,
        /** Запрошенная страница. */
        val page: Int,
        val pageSize: Int,
        val canManage: Boolean = false,
    ) : CatalogData
}
