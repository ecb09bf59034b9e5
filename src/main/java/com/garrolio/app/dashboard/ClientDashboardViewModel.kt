/*
 * Runs dashboard refreshes only while the screen is both selected and in the foreground, and
 * cancels the running request when either flag drops. Refreshes go through the repository, whose
 * state flow is exposed as is. Record changes for the current session and account or
 * session-revision updates reach the repository first, then cancel or restart a refresh. An
 * offline account gets a restore attempt instead of a refresh.
 */
package com.garrolio.app.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrolio.app.account.AccountRepository
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ClientDashboardViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val accounts: AccountRepository = AccountServices.repository(application)
    private val repository = ClientDashboardRepository(
        api = AccountServices.dashboardApi(application),
        invalidateSession = { accounts.invalidateSession(it) },
    )
    val state: StateFlow<DashboardState> = repository.state

    private var selected = false
    private var foreground = false

    private var request: Job? = null
    private var checkingAccount: Job? = null

    // Set when a record change arrives; the next refresh then asks the repository to confirm names.
    private var namesChanged = false

    fun setSelected(value: Boolean) {
        // An unchanged value returns early, so reselecting starts no refresh; setForeground has no
        // such check.
        if (selected == value) return
        selected = value
        visibilityChanged()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        visibilityChanged()
    }

    private fun visibilityChanged() {
        if (selected && foreground) {
            refresh()
        } else {
            request?.cancel()
            request = null
        }
    }

    fun refresh(force: Boolean = false) {
        if (!selected || !foreground) return
        // At most one request runs, so a call made while one is active is dropped, even with force
        // set.
        if (request?.isActive == true) return
        // While offline, try to restore the account instead of refreshing.
        if (accounts.state.value.status == AccountStatus.OFFLINE) {
            // Only one restore runs at a time.
            if (checkingAccount?.isActive != true) checkingAccount = viewModelScope.launch { accounts.restore() }
            return
        }
        request = viewModelScope.launch {
            val confirmNames = force || namesChanged
            repository.refresh(confirmNames)
            // Skipped if repository.refresh throws, so the next refresh still confirms names.
            namesChanged = false
        }
    }

    init {
        viewModelScope.launch {
            AccountServices.recordChanges.collect { change ->
                if (change.session != state.value.session) return@collect
                // Cancelling first keeps the forced refresh below from being dropped by the
                // active-request check in refresh.
                request?.cancel()
                request = null
                repository.applyChange(change)
                namesChanged = true
                if (selected && foreground) refresh(force = true)
            }
        }
        viewModelScope.launch {
            // Emits when either the account state or the session revision changes, pairing the
            // latest of each.
            combine(accounts.state, accounts.sessionRevision) { account, revision -> account to revision }
                .collect { (account, revision) ->
                    val previous = state.value.session
                    // Only when this reports a lifecycle change does a visible, connected
                    // dashboard refresh.
                    val refreshDue = repository.updateAccount(account, revision)
                    // A different session makes any running request obsolete.
                    if (previous != state.value.session) {
                        request?.cancel()
                        request = null
                    }
                    if (selected && foreground && account.status == AccountStatus.CONNECTED && refreshDue) {
                        refresh()
                    }
                }
        }
    }
}
