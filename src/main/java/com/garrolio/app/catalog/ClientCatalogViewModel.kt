/*
 * Loads the catalog screen for a view: it passes navigation to ClientCatalogRepository and exposes
 * that repository's state. Page loads start only while the screen is both selected and in the
 * foreground. Two collectors started in init watch record changes for the current session and
 * account or session-revision updates; they cancel stale loads and reload when needed. At most one
 * page load is tracked in request. While offline, a separate checking job restores the account
 * instead of loading.
 */
package com.garrolio.app.catalog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrolio.app.account.AccountRepository
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ClientCatalogViewModel(application: Application) : AndroidViewModel(application) {
    private val accounts: AccountRepository = AccountServices.repository(application)
    private val repository = ClientCatalogRepository(AccountServices.catalogApi(application)) { revision ->
        accounts.invalidateSession(revision)
    }
    val state: StateFlow<CatalogState> = repository.state
    /**
     * The last materials query, taken from any Materials or Material key passed to navigate and
     * reset when the session changes.
     */
    private var materialQuery = MaterialQuery()
    private var foreground = false
    private var selected = false
    /**
     * Holds the single in-flight page load, so refresh never starts a second one while it is
     * active.
     */
    private var request: Job? = null
    /**
     * Holds an account restore attempt, so repeated refresh calls while offline start at most one
     * active restore.
     */
    private var checking: Job? = null

    init {
        viewModelScope.launch {
            AccountServices.recordChanges.collect { change ->
                if (change.session == state.value.session) {
                    // A change to the current session drops any pending page
                    // request and reloads the screen from the server.
                    request?.cancel()
                    request = null
                    repository.applyChange(change)
                    if (selected && foreground) refresh(force = true)
                }
            }
        }
        viewModelScope.launch {
            combine(
                accounts.state,
                accounts.sessionRevision,
            ) { account, revision -> account to revision }
                .collect { (account, revision) ->
                    val previousSession = state.value.session
                    // The session is captured before this call because updateAccount may replace
                    // it; its result says whether the new account state needs a reload.
                    val refreshDue = repository.updateAccount(account, revision)
                    if (previousSession != state.value.session) {
                        // A different session starts from a fresh query.
                        request?.cancel()
                        request = null
                        materialQuery = MaterialQuery()
                    }
                    if (refreshDue && selected && foreground) refresh()
                }
        }
    }

    fun select(key: CatalogKey?, preserveRoute: Boolean = true) {
        selected = key != null
        if (key != null) {
            // Selecting a root of the same kind as the current key keeps the
            // current destination instead of replacing it with the root.
            val target = when {
                // A detail key whose root has the same class as the selected key's root is kept.
                // Otherwise a Materials key is rebuilt with the remembered query.
                preserveRoute && key.root().javaClass == state.value.key.root().javaClass -> state.value.key
                preserveRoute && key is CatalogKey.Materials -> key.copy(query = materialQuery)
                else -> key
            }
            navigate(target)
        }
        else {
            request?.cancel()
            request = null
        }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // Leaving the foreground cancels only the page load; checking keeps running.
        if (value && selected) refresh() else { request?.cancel(); request = null }
    }

    fun navigate(key: CatalogKey, debounce: Boolean = false) {
        when (key) {
            is CatalogKey.Materials -> materialQuery = key.query
            is CatalogKey.Material -> materialQuery = key.returnQuery
            else -> {}
        }
        // Any pending request belongs to the previous key.
        request?.cancel()
        request = null
        // The repository's key is updated even while hidden, so a later refresh from select or
        // setForeground loads this key.
        repository.navigate(key)
        if (selected && foreground) {
            // While offline, refresh() takes care of restoring the account.
            if (accounts.state.value.status == AccountStatus.OFFLINE) {
                refresh()
                return
            }
            request = viewModelScope.launch {
                // Each rapid navigation cancels the previous job during its 300 ms wait, so only
                // the last key is loaded.
                if (debounce) delay(300)
                repository.refresh()
            }
        }
    }

    /**
     * Consumes the back gesture when there is a parent within the catalog.
     */
    fun back(): Boolean {
        val current = state.value.key
        // Back is consumed only by a selected screen showing a detail key.
        if (!selected || !current.isDetail) return false
        navigate(current.root())
        return true
    }

    fun refresh(force: Boolean = false) {
        // A running load is never duplicated, even with force set; force only reaches the
        // repository when a new load starts.
        if (!selected || !foreground || request?.isActive == true) return
        // While offline, try to restore the account instead of loading the page.
        if (accounts.state.value.status == AccountStatus.OFFLINE) {
            if (checking?.isActive == true) return
            checking = viewModelScope.launch { accounts.restore() }
            return
        }
        request = viewModelScope.launch { repository.refresh(force) }
    }
}
