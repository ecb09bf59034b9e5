/*
 * Drives a navigable record screen by keeping a back stack of record targets and passing
 * selection, refresh and rename requests to a RecordRepository, whose state it exposes. Account
 * and session updates from AccountServices feed the repository. A changed session clears history
 * and cancels work, and a restored connection reloads the open record while foregrounded. At most
 * one load job and one mutation job run at a time.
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

class RecordViewModel(application: Application) : AndroidViewModel(application) {
    private val accounts: AccountRepository = AccountServices.repository(application)
    private val repository = RecordRepository(
        AccountServices.recordApi(application),
        { revision -> accounts.invalidateSession(revision) },
        AccountServices::recordChanged,
    )
    val state: StateFlow<RecordState> = repository.state
    private val stack = mutableListOf<RecordTarget>()
    private var load: Job? = null
    private var mutation: Job? = null
    /**
     * Gates refresh: it stays false until setForeground(true), so no load starts before the screen
     * is shown.
     */
    private var foreground = false

    val depth: Int
        get() = stack.size

    init {
        viewModelScope.launch {
            combine(accounts.state, accounts.sessionRevision, ::Pair).collect { (account, revision) ->
                val before = state.value
                // updateAccount may change the session and connection flags, so state is read
                // beforehand to detect the transitions below.
                repository.updateAccount(account, revision)
                // A new session invalidates the navigation history and any running work.
                if (before.session != state.value.session) {
                    stack.clear()
                    load?.cancel()
                    mutation?.cancel()
                }
                // Losing the connection stops running work but keeps the stack, so the record can
                // reload when the connection returns.
                if (before.connected && !state.value.connected) {
                    load?.cancel()
                    mutation?.cancel()
                }
                // Reload the open record once the connection comes back.
                if (!before.connected && state.value.connected && state.value.target != null && foreground) refresh()
            }
        }
    }

    fun open(target: RecordTarget) {
        // Reopening the target already shown does nothing, so no duplicate push or reload happens.
        if (state.value.target == target) return
        val current = state.value.target
        // Opening the previous material entry again navigates back instead of pushing a duplicate.
        if (target.kind == RecordKind.MATERIAL &&
            current?.id == target.id &&
            current.kind == target.kind &&
            stack.getOrNull(stack.lastIndex - 1) == target
        ) {
            back()
            return
        }
        // Running work belongs to the old target, so it is cancelled before the new one is pushed
        // and selected.
        load?.cancel()
        mutation?.cancel()
        stack += target
        repository.select(target)
        refresh()
    }

    fun close() {
        stack.clear()
        load?.cancel()
        mutation?.cancel()
        repository.select(null)
    }

    fun back(): Boolean {
        if (state.value.target == null) return false
        // The top entry is the current target, so popping it exposes the previous one, or null
        // when the stack empties, which deselects. For example, with stack [A, B] showing B,
        // back() selects A.
        stack.removeLastOrNull()
        load?.cancel()
        mutation?.cancel()
        repository.select(stack.lastOrNull())
        refresh()
        return true
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            refresh()
        } else {
            load?.cancel()
            load = null
        }
    }

    fun refresh(force: Boolean = false) {
        // Returns early while hidden, with nothing open, or while a load is active, so force never
        // starts a second load.
        if (!foreground || state.value.target == null || load?.isActive == true) return
        load = viewModelScope.launch { repository.refresh(force) }
    }

    fun prepareRename(reload: Boolean = false) {
        if (mutation?.isActive == true) return
        mutation = viewModelScope.launch { repository.prepareRename(reload) }
    }

    fun draft(value: String) = repository.draft(value)

    fun dismissRename() {
        // A save in progress cannot be dismissed; otherwise any prepare job is cancelled along
        // with the form.
        if (state.value.rename?.saving == true) return
        mutation?.cancel()
        repository.dismissRename()
    }

    fun saveRename() {
        // Shares the mutation slot with prepareRename, so a save is refused while a prepare is
        // active.
        if (mutation?.isActive == true) return
        mutation = viewModelScope.launch { repository.saveRename() }
    }
}
