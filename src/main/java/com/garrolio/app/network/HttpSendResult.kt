/*
 * Outcome of an upload: success with its status, or failure flagged retryable.
 */
package com.garrolio.app.network

sealed interface HttpSendResult {
    data class Success(val statusCode: Int) : HttpSendResult
    data class Failure(val message: String, val retryable: Boolean, val statusCode: Int? = null) : HttpSendResult
}
