/*
 * Immutable snapshot of the account as the UI sees it. The defaults describe a signed-out account
 * with no error.
 */
package com.garrolio.app.account

data class AccountState(
    val status: AccountStatus = AccountStatus.SIGNED_OUT,
    val account: ClientAccount? = null,
    val error: AccountError? = null,
    val localLogoutOnly: Boolean = false,
) {
    /**
     * True only for the three in-progress statuses; SIGNED_OUT, CONNECTED and OFFLINE count as
     * settled.
     */
    val busy: Boolean get() = status == AccountStatus.CHECKING ||
        status == AccountStatus.SIGNING_IN ||
        status == AccountStatus.SIGNING_OUT
}
