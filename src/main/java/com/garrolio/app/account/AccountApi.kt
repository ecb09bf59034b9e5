/*
 * Suspending contract for fetching the current account, logging in and logging out.
 */
package com.garrolio.app.account

internal interface AccountApi {
    suspend fun account(): ClientAccount
    suspend fun login(email: String, password: String)
    suspend fun logout()
}
