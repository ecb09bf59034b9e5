/*
 * Holds the cookie strings and optional account that are stored encrypted as JSON.
 */
package com.garrolio.app.account

data class StoredAccountSession(
    val cookies: List<String> = emptyList(),
    val account: ClientAccount? = null,
)
