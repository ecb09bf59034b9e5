/*
 * Exposes the shared repository's state to the UI and forwards refresh, login and logout to it. At
 * most one operation runs at a time, inside viewModelScope, so it is cancelled when the ViewModel
 * is cleared.
 */
package com.garrolio.app.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountServices.repository(application)
    private var operation: Job? = null
    val state: StateFlow<AccountState> = repository.state

    fun refresh() = launchExclusive { repository.restore() }
    fun login(email: String, password: String) = launchExclusive { repository.login(email, password) }
    fun logout() = launchExclusive { repository.logout() }

    // Ignores the request while a previous operation is still running.
    private fun launchExclusive(action: suspend () -> Unit) {
        // A second request while one is active is dropped, not queued; once the job completes or
        // is cancelled, a new one may start.
        if (operation?.isActive == true) return
        operation = viewModelScope.launch { action() }
    }
}
