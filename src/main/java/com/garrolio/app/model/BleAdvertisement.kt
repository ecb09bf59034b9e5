/*
 * Records one received advertisement with its decoded parts.
 */
package com.garrolio.app.model

data class BleAdvertisement(
    val observedAtMillis: Long,
    val rawDataBase64: String?,
    val serviceUuids: List<String>,
    val serviceData: List<BleServiceData>,
    val manufacturerData: List<BleManufacturerData>
) {
    /**
     * Appends the raw payload, then each service and manufacturer entry as |key:data, so equal
     * contents give equal strings; a null raw payload adds nothing.
     */
    fun signature(): String = buildString {
        append(rawDataBase64.orEmpty())
        serviceData.forEach { append("|").append(it.uuid).append(":").append(it.dataBase64) }
        manufacturerData.forEach { append("|").append(it.companyId).append(":").append(it.dataBase64) }
    }
}
