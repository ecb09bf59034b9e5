/*
 * Maps each account error to the string resource shown to the user.
 */
package com.garrolio.app.account

import com.garrolio.app.R

internal object AccountMessages {
    /**
     * The when has no else branch, so adding an AccountError constant fails compilation until it
     * gets a message here.
     */
    fun error(error: AccountError): Int = when (error) {
        AccountError.INVALID_CREDENTIALS -> R.string.account_error_credentials
        AccountError.SESSION_EXPIRED -> R.string.account_error_expired
        AccountError.ACCESS_DENIED -> R.string.account_error_access
        AccountError.NETWORK -> R.string.account_error_network
        AccountError.SERVER -> R.string.account_error_server
        AccountError.RATE_LIMITED -> R.string.account_error_rate_limit
        AccountError.INVALID_RESPONSE -> R.string.account_error_response
        AccountError.STORAGE -> R.string.account_error_storage
    }
}
