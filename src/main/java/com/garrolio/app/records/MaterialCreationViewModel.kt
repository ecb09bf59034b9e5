/*
 * Connects the UI to MaterialCreationRepository. It feeds account state and session revisions into
 * the repository and re-exposes the repository's state. Preparation and saving run as a single
 * tracked coroutine job. Only one of prepare or save runs at a time, and open or close is ignored
 * while a save is in progress.
 */
package com.garrolio.app.records

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrolio.app.account.AccountRepository
import com.garrolio.app.account.AccountServices
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MaterialCreationViewModel(app: Application) : AndroidViewModel(app) {
    private val accounts: AccountRepository = AccountServices.repository(app)
    private val repository =
        MaterialCreationRepository(
            AccountServices.materialCreationApi(app),
            { revision: Long -> accounts.invalidateSession(revision) },
            AccountServices::recordChanged,
        )
    val state: StateFlow<MaterialCreationState> = repository.state
    private var job: Job? = null

    init {
        viewModelScope.launch {
            combine(accounts.state, accounts.sessionRevision) { state, revision -> state to revision }
                .collect { (accountState, revision) ->
                    val previous = state.value.session
                    // The session read just before this call is compared afterwards, because the
                    // update may replace it.
                    repository.updateAccount(accountState, revision)
                    // A different session makes any running request obsolete.
                    if (previous != state.value.session) {
                        job?.cancel()
                        job = null
                    }
                }
        }
    }

    fun open() {
        if (state.value.saving) return
        job?.cancel()
        repository.open()
        prepare()
    }

    fun close() {
        if (state.value.saving) return
        job?.cancel()
        job = null
        repository.close()
    }

    fun prepare() {
        // An active prepare or save blocks a new one. Open cancels the job first, so its prepare
        // call always starts.
        if (job?.isActive == true) return
        job =
            viewModelScope.launch {
                repository.prepare()
            }
    }

    fun draft(value: MaterialDraft) {
        repository.draft(value)
    }

    fun save() {
        if (job?.isActive == true) return
        job =
            viewModelScope.launch {
                repository.save()
            }
    }

    fun consumeCompletion() {
        repository.consumeCompletion()
    }
}
