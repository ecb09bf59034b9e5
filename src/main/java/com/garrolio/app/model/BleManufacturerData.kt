/*
 * Pairs a manufacturer company ID with its payload as Base64 text.
 */
package com.garrolio.app.model

data class BleManufacturerData(
    val companyId: Int,
    val dataBase64: String
)
