/*
 * Lifecycle states of the account session, held in AccountState.status.
 */
package com.garrolio.app.account

enum class AccountStatus { SIGNED_OUT, CHECKING, SIGNING_IN, CONNECTED, OFFLINE, SIGNING_OUT }
