/*
 * Holds unsaved material form input: valid() checks its limits on trimmed text, and edited()
 * reports any departure from the defaults.
 */
package com.garrolio.app.records

data class MaterialDraft(
    val name: String = "",
    val category: String = "OTHER",
    val reference: String = "",
    val notes: String = "",
    val siteId: String? = null,
    val beaconId: String? = null,
) {
    /**
     * Length limits apply after trimming, so surrounding spaces never count.
     */
    fun valid(): Boolean = validRecordName(name) &&
        category in materialCategories &&
        reference.trim().length <= 120 &&
        notes.trim().length <= 500

    /**
     * Text fields holding only whitespace leave a draft unedited.
     */
    fun edited(): Boolean = name.isNotBlank() ||
        reference.isNotBlank() ||
        notes.isNotBlank() ||
        category != "OTHER" ||
        siteId != null ||
        beaconId != null
}
