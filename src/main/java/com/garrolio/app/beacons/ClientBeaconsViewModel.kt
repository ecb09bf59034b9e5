/*
 * Loads beacons from account state, but only while the screen is both selected and in the
 * foreground. Two collectors start at creation and feed the repository: one applies record changes
 * for the current session, the other passes account state and session revision to updateAccount.
 * At most one load and one account restore run at once. Hiding the screen or switching session
 * cancels the load.
 */
package com.garrolio.app.beacons

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrolio.app.account.AccountRepository
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ClientBeaconsViewModel(application: Application) : AndroidViewModel(application) {
    private val accounts: AccountRepository = AccountServices.repository(application)
    /**
     * The repository hands back a session through this callback, and it is forwarded to the
     * account repository for invalidation.
     */
    private val repository = ClientBeaconsRepository(AccountServices.beaconsApi(application)) {
        accounts.invalidateSession(it)
    }
    val state = repository.state
    private var request: Job? = null
    private var checkingAccount: Job? = null
    private var selected = false
    private var foreground = false

    init {
        viewModelScope.launch {
            AccountServices.recordChanges.collect { change ->
                if (change.session == state.value.session) {
                    request?.cancel()
                    request = null
                    repository.applyChange(change)
                    if (selected && foreground) refresh()
                }
            }
        }
        viewModelScope.launch {
            combine(accounts.state, accounts.sessionRevision) { account, revision ->
                account to revision
            }.collect { (account, revision) ->
                val previousSession = state.value.session
                val refreshDue = repository.updateAccount(account, revision)
                // If the session differs after updateAccount, the load started under the old
                // session is cancelled.
                if (previousSession != state.value.session) {
                    request?.cancel()
                    request = null
                }
                if (selected && foreground &&
                    account.status == AccountStatus.CONNECTED && refreshDue
                ) {
                    refresh()
                }
            }
        }
    }

    fun setSelected(value: Boolean) {
        // Only setSelected skips repeated values.
        if (selected == value) return
        selected = value
        visibilityChanged()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        visibilityChanged()
    }

    private fun visibilityChanged() {
        if (selected && foreground) refresh() else {
            request?.cancel()
            request = null
        }
    }

    fun refresh() {
        // A second call while a load is active is ignored, so quick repeats start one job.
        if (!selected || !foreground || request?.isActive == true) return
        // While offline, try to restore the account instead of loading beacons.
        if (accounts.state.value.status == AccountStatus.OFFLINE) {
            if (checkingAccount?.isActive == true) return
            checkingAccount = viewModelScope.launch { accounts.restore() }
            return
        }
        request = viewModelScope.launch { repository.refresh() }
    }
}
