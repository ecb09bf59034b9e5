package com.garrolio.app.model

/** Single service-data entry: a service UUID and its base64-encoded payload. */
data class BleServiceData(
    val uuid: String,
    val dataBase64: String
)
