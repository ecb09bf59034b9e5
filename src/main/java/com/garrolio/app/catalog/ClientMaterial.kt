/*
 * Holds one material as an immutable value with its expected site, optional association, photo
 * version and timestamps.
 */
package com.garrolio.app.catalog

import java.time.Instant

/**
 * Unlike the nullable site fields, siteArchived always carries a value.
 */
data class ClientMaterial(
    val id: String,
    val publicId: Long?,
    val name: String,
    val category: String?,
    val reference: String?,
    val notes: String?,
    val expectedSiteId: String?,
    val expectedSiteName: String?,
    val siteArchived: Boolean,
    val association: MaterialAssociation?,
    val photoVersion: String?,
    val createdAt: Instant?,
    val updatedAt: Instant?,
)
