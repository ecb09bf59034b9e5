/*
 * Account identity for the signed-in user; only id is required.
 */
package com.garrolio.app.account

data class ClientAccount(
    val id: String,
    val publicId: Long? = null,
    val displayName: String? = null,
    val timezone: String? = null,
)
