/*
 * Kinds of failure a rename can end with, carried by RenameException.
 */
package com.garrolio.app.records

enum class RenameFailure {
    INVALID_NAME,
    CONFLICT,
    DENIED,
    NETWORK,
    UNAVAILABLE,
    EXPIRED,
}
