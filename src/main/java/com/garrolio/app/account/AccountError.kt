/*
 * Failure categories for account operations, each mapped to a user-facing message.
 */
package com.garrolio.app.account

enum class AccountError {
    INVALID_CREDENTIALS,
    SESSION_EXPIRED,
    ACCESS_DENIED,
    NETWORK,
    SERVER,
    RATE_LIMITED,
    INVALID_RESPONSE,
    STORAGE
}
