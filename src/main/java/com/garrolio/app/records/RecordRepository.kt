/*
 * Keeps the record screen's state for one account session as a StateFlow and runs detail loads and
 * a rename flow through RecordApi. updateAccount picks the active session, and select picks a
 * target. refresh loads details, while prepareRename, draft, saveRename and dismissRename drive
 * the rename form. Whenever state is reset or superseded, the request and operation counters are
 * bumped, so a suspended call whose counter or session no longer matches drops its reply. A
 * SESSION_EXPIRED reply clears all state and passes the session revision to invalidate.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.beacons.BeaconSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * confirmed runs only after a saved name has been applied to state, and invalidate runs only after
 * expiry.
 */
class RecordRepository(
    private val api: RecordApi,
    private val invalidate: suspend (Long) -> Unit,
    private val confirmed: (RecordChange) -> Unit = {}
) {
    private val mutable = MutableStateFlow(RecordState())
    val state: StateFlow<RecordState> = mutable.asStateFlow()

    // Generation counters: responses from an older load or rename operation are ignored.
    private var request = 0L
    private var operation = 0L

    // Only CONNECTED, CHECKING and OFFLINE keep a session, and a null account gives none. Because
    // BeaconSession holds the id and revision, a new revision counts as a new session.
    fun updateAccount(account: AccountState, revision: Long) {
        val active = account.status in listOf(
            AccountStatus.CONNECTED,
            AccountStatus.CHECKING,
            AccountStatus.OFFLINE
        )
        val clientAccount = account.account
        val session = if (active && clientAccount != null) BeaconSession(clientAccount.id, revision) else null
        val previous = mutable.value
        val connected = account.status == AccountStatus.CONNECTED && session != null
        // A new or null session throws away target, data and the rename form, and bumps both
        // counters so that in-flight replies are dropped.
        if (previous.session != session || session == null) {
            request += 1; operation += 1
            mutable.value = RecordState(
                session = session,
                connected = connected,
                timezone = account.account?.timezone
            )
            return
        }
        // Losing the connection within the same session cancels pending replies, clears loading
        // and closes the form, but keeps the target and data.
        if (previous.connected && !connected) { request += 1; operation += 1 }
        mutable.value = previous.copy(
            timezone = account.account?.timezone,
            connected = connected,
            loading = if (connected) previous.loading else false,
            rename = if (connected) previous.rename else null,
            error = when (account.status) {
                // OFFLINE shows the account's error, or NETWORK if it has none.
                AccountStatus.OFFLINE -> account.error ?: AccountError.NETWORK
                else -> previous.error
            }
        )
    }

    // This only sets loading to true and does not start a load; refresh must be called next.
    fun select(target: RecordTarget?) {
        request += 1; operation += 1
        mutable.value = state.value.copy(
            target = target, data = null, rename = null,
            loading = target != null, error = null
        )
    }

    suspend fun refresh(force: Boolean = false) {
        val current = state.value
        val target = current.target ?: return
        val session = current.session ?: return
        // No load runs while disconnected or while a save is in flight, since a save writes data
        // itself. Disconnected, the loading flag that select set is cleared.
        if (!current.connected) { mutable.value = current.copy(loading = false); return }
        if (current.rename?.saving == true) return
        val id = ++request
        mutable.value = current.copy(loading = true, error = null)
        try {
            val data = api.details(target, force)
            // matches rereads the live state after the suspend, and together with id this drops
            // replies for a target or session that has since been replaced.
            if (matches(target, session) && id == request) {
                mutable.value = state.value.copy(data = data, loading = false)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation clears the spinner only if this load is still current, and then
            // rethrows.
            if (matches(target, session) && id == request) {
                mutable.value = state.value.copy(loading = false)
            }
            throw cancelled
        } catch (error: Exception) {
            if (!matches(target, session) || id != request) return
            // Errors that are not AccountException count as INVALID_RESPONSE. Earlier data
            // survives only NETWORK, SERVER or RATE_LIMITED, and any other reason clears it.
            val reason = (error as? AccountException)?.reason ?: AccountError.INVALID_RESPONSE
            if (reason == AccountError.SESSION_EXPIRED) {
                expire(session); return
            }
            mutable.value = state.value.copy(
                loading = false,
                data = current.data.takeIf {
                    reason in listOf(
                        AccountError.NETWORK,
                        AccountError.SERVER,
                        AccountError.RATE_LIMITED
                    )
                },
                error = reason
            )
        }
    }

    // With preserveDraft the user's text survives a retry. Otherwise the draft starts from the
    // loaded name and then takes the snapshot's name.
    suspend fun prepareRename(preserveDraft: Boolean = false) {
        val current = state.value
        val target = current.target ?: return
        val session = current.session ?: return
        if (!current.connected || current.data?.canRename != true) return
        if (current.rename?.saving == true) return
        val id = ++operation
        val draft = current.rename?.draft
            .takeIf { preserveDraft }
            ?: current.data.name
        mutable.value = current.copy(
            rename = RenameForm(preparing = true, draft = draft)
        )
        try {
            val snapshot = api.prepareRename(target)
            // A dismiss, a select or a newer prepare bumps operation, so a late snapshot is
            // ignored.
            if (!matches(target, session) || id != operation) return
            mutable.value = state.value.copy(
                rename = RenameForm(
                    snapshot = snapshot,
                    draft = draft.takeIf { preserveDraft } ?: snapshot.name
                )
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (matches(target, session) && id == operation) failRename(error, session)
        }
    }

    // Typing clears only an INVALID_NAME failure, and other failures stay.
    fun draft(value: String) {
        val rename = state.value.rename ?: return
        if (rename.saving) return
        mutable.value = state.value.copy(
            rename = rename.copy(
                draft = value,
                failure = rename.failure.takeUnless { it == RenameFailure.INVALID_NAME }
            )
        )
    }

    fun dismissRename() {
        if (state.value.rename?.saving == true) return
        // Bumping operation makes a pending prepareRename discard its snapshot.
        operation++
        mutable.value = state.value.copy(rename = null)
    }

    suspend fun saveRename() {
        val current = state.value
        val rename = current.rename ?: return
        val snapshot = rename.snapshot ?: return
        val session = current.session ?: return
        val target = current.target ?: return
        // CONFLICT and DENIED block saving until the form is prepared again, while other failures
        // allow a retry.
        if (!current.connected || rename.preparing || rename.saving ||
            rename.failure in listOf(RenameFailure.CONFLICT, RenameFailure.DENIED)) {
            return
        }
        val name = rename.draft.trim()
        if (!validRecordName(name)) {
            mutable.value = current.copy(rename = rename.copy(failure = RenameFailure.INVALID_NAME))
            return
        }
        // If the trimmed name is unchanged, no call is made and the form stays open.
        if (name == snapshot.name) return
        val id = ++operation
        mutable.value = current.copy(rename = rename.copy(saving = true, failure = null))
        try {
            val saved = api.rename(snapshot, name)
            if (!matches(target, session) || id != operation) return
            // The server must echo the trimmed name. Any other value becomes INVALID_RESPONSE,
            // which failRename shows as UNAVAILABLE.
            if (saved != name) throw AccountException(AccountError.INVALID_RESPONSE)
            // This discards any details load begun before the save, so that load cannot overwrite
            // the new name.
            request++
            val latest = state.value
            mutable.value = latest.copy(
                data = latest.data?.withName(saved),
                rename = null,
                loading = false
            )
            confirmed(RecordChange(session, target, saved))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (!matches(target, session) || id != operation) return
            failRename(error, session)
        }
    }

    private suspend fun failRename(error: Exception, session: BeaconSession) {
        val reason = (error as? AccountException)?.reason
        if (reason == AccountError.SESSION_EXPIRED) {
            expire(session)
            return
        }
        // A RenameException's own failure wins. Otherwise ACCESS_DENIED maps to DENIED, NETWORK
        // maps to NETWORK, and anything else maps to UNAVAILABLE. If the form was dismissed
        // meanwhile, rename stays null.
        val failure = (error as? RenameException)?.failure ?: when (reason) {
            AccountError.ACCESS_DENIED -> RenameFailure.DENIED
            AccountError.NETWORK -> RenameFailure.NETWORK
            else -> RenameFailure.UNAVAILABLE
        }
        val current = state.value
        mutable.value = current.copy(
            rename = current.rename?.copy(
                preparing = false,
                saving = false,
                failure = failure
            )
        )
    }

    // The reset state has no session and is not connected, so every action returns early until
    // updateAccount supplies a session again.
    private suspend fun expire(session: BeaconSession) {
        request++
        operation++
        mutable.value = RecordState(error = AccountError.SESSION_EXPIRED)
        invalidate(session.revision)
    }

    private fun matches(target: RecordTarget, session: BeaconSession): Boolean =
        state.value.target == target && state.value.session == session && state.value.connected
}
