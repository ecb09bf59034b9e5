/*
 * Carries an AccountError reason, and its message is that enum constant's name.
 */
package com.garrolio.app.account

internal class AccountException(val reason: AccountError) : Exception(reason.name)
