/*
 * Collects account repository state for the application context, rendering each value through
 * AccountStateCollector.
 */
package com.garrolio.app.ui

import com.garrolio.app.account.AccountServices

internal suspend fun MainActivity.collectAccountState() {
    AccountServices.repository(applicationContext).state.collect(AccountStateCollector(this))
}
