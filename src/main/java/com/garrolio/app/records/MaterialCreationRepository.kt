/*
 * Drives a modal flow for creating a material record against the current account session,
 * publishing every step as one immutable MaterialCreationState through a StateFlow. Account
 * changes come in through updateAccount, which decides whether a session exists and resets the
 * flow when it changes. Callers then open, edit the draft, prepare and save, in that order. A
 * shared operation counter is bumped on each transition, and async results are applied only if the
 * counter, session and open flag still match when they return. Failures are sorted into
 * CreationProblem values, and an expired session tears everything down and reports the revision to
 * invalidate.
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
 * The invalidate callback receives the session revision after expiry, and confirmed is called once
 * per successful create or verify, after the state has already been updated.
 */
class MaterialCreationRepository(
    private val api: MaterialCreationApi,
    private val invalidate: suspend (Long) -> Unit,
    private val confirmed: (RecordChange) -> Unit = {},
) {
    private val mutableState =
        MutableStateFlow(
            MaterialCreationState(
                open = false,
                session = null,
                connected = false,
                draft = MaterialDraft(),
                preparation = null,
                loading = false,
                saving = false,
                problem = null,
                uncertain = false,
                createdId = null,
            ),
        )

    val state: StateFlow<MaterialCreationState> = mutableState.asStateFlow()

    // Bumped on every state transition so results of outdated requests are discarded.
    private var operation = 0L

    fun updateAccount(
        account: AccountState,
        revision: Long,
    ) {
        // A session exists only for CONNECTED, CHECKING or OFFLINE accounts with a non-null
        // account; any other status yields null.
        val session =
            if (account.status in listOf(
                    AccountStatus.CONNECTED,
                    AccountStatus.CHECKING,
                    AccountStatus.OFFLINE,
                )
            ) {
                account.account?.let { BeaconSession(it.id, revision) }
            } else {
                null
            }
        // A changed session, or a missing one, resets the whole flow even if nothing else differs,
        // and bumps operation so requests started under the old session are ignored.
        if (session != state.value.session || session == null) {
            operation++
            mutableState.value =
                MaterialCreationState(
                    open = false,
                    session = session,
                    connected = account.status == AccountStatus.CONNECTED && session != null,
                    draft = MaterialDraft(),
                    preparation = null,
                    loading = false,
                    saving = false,
                    problem = null,
                    uncertain = false,
                    createdId = null,
                )
            return
        }
        // With the same non-null session, only connectivity changes, so an open draft survives a
        // CHECKING or OFFLINE spell; prepare and save stay blocked until connected is true again.
        mutableState.value = state.value.copy(connected = account.status == AccountStatus.CONNECTED)
    }

    fun open() {
        if (!state.value.connected) return
        operation++
        mutableState.value =
            MaterialCreationState(
                open = true,
                session = state.value.session,
                connected = true,
                draft = MaterialDraft(),
                preparation = null,
                loading = false,
                saving = false,
                problem = null,
                uncertain = false,
                createdId = null,
            )
    }

    fun close() {
        // Closing is refused while saving so a create in flight is not dropped while its outcome
        // is still unknown.
        if (state.value.saving) return
        operation++
        mutableState.value =
            MaterialCreationState(
                open = false,
                session = state.value.session,
                connected = state.value.connected,
                draft = MaterialDraft(),
                preparation = null,
                loading = false,
                saving = false,
                problem = null,
                uncertain = false,
                createdId = null,
            )
    }

    fun draft(value: MaterialDraft) {
        val current = state.value
        if (current.saving) return
        // The draft is frozen while uncertain, so the retry in save verifies the same draft that
        // the unconfirmed attempt sent.
        if (current.uncertain) return
        mutableState.value =
            current.copy(
                draft = value,
                problem = if (current.problem == CreationProblem.INVALID_INPUT) null else current.problem,
            )
    }

    suspend fun prepare() {
        val current = state.value
        val session = current.session ?: return
        if (!current.open || !current.connected || current.saving) return
        if (current.uncertain) return
        // For example, with operation at 4, expected becomes 5; a close during api.prepare raises
        // operation to 6, so matches fails and the result is discarded.
        val expected = ++operation
        mutableState.value = current.copy(loading = true, problem = null)
        try {
            val prepared = api.prepare()
            if (matches(session, expected)) {
                mutableState.value =
                    state.value.copy(
                        preparation = prepared,
                        loading = false,
                    )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (matches(session, expected)) failed(error, session, false)
        }
    }

    suspend fun save() {
        val current = state.value
        val session = current.session ?: return
        val prepared = current.preparation ?: return
        if (!current.open || !current.connected || current.loading || current.saving) return
        // DENIED and CONFLICT block saving until another prepare or a reset clears the problem.
        if (current.problem == CreationProblem.DENIED || current.problem == CreationProblem.CONFLICT) return
        // An uncertain attempt can only be retried by verifying a known createdId; without one, no
        // save is allowed, so a second material cannot be created blindly.
        if (current.uncertain && current.createdId == null) return
        // Validation happens before operation is bumped, so an invalid draft does not cancel a
        // prepare that is still in flight.
        if (!current.draft.valid()) {
            mutableState.value = current.copy(problem = CreationProblem.INVALID_INPUT)
            return
        }
        val expected = ++operation
        mutableState.value = current.copy(saving = true, problem = null)
        try {
            val created =
                if (current.uncertain) {
                    // A previous attempt may already have created the material; verify it instead of creating again.
                    api.verify(prepared, requireNotNull(current.createdId), current.draft)
                } else {
                    api.create(prepared, current.draft)
                }
            if (!matches(session, expected)) return
            // Success closes the flow and leaves completedId set until consumeCompletion clears
            // it.
            mutableState.value =
                MaterialCreationState(
                    open = false,
                    session = session,
                    connected = state.value.connected,
                    draft = MaterialDraft(),
                    preparation = null,
                    loading = false,
                    saving = false,
                    problem = null,
                    uncertain = false,
                    createdId = null,
                    completedId = created.id,
                )
            confirmed(RecordChange(session, RecordTarget(RecordKind.MATERIAL, created.id), created.name, true))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The uncertain flag from before the call is passed on, so a failed verify keeps the
            // flow uncertain and still able to retry.
            if (matches(session, expected)) failed(error, session, current.uncertain)
        }
    }

    fun consumeCompletion() {
        mutableState.value = state.value.copy(completedId = null)
    }

    // The open check is part of the match, so a result arriving after the flow closed is never
    // written into a closed state.
    private fun matches(
        session: BeaconSession,
        expected: Long,
    ): Boolean = state.value.session == session && operation == expected && state.value.open

    private suspend fun failed(
        error: Exception,
        session: BeaconSession,
        wasUncertain: Boolean,
    ) {
        val accountError = error as? AccountException
        val confirmationError = error as? CreationUnconfirmed
        // An expired session drops the session entirely, disconnects, and reports the revision
        // that failed; no problem is shown because the flow is closed.
        if (accountError?.reason == AccountError.SESSION_EXPIRED) {
            operation++
            mutableState.value =
                MaterialCreationState(
                    open = false,
                    session = null,
                    connected = false,
                    draft = MaterialDraft(),
                    preparation = null,
                    loading = false,
                    saving = false,
                    problem = null,
                    uncertain = false,
                    createdId = null,
                )
            invalidate(session.revision)
            return
        }
        // Once uncertain, the flow stays uncertain through any further error, and UNCONFIRMED
        // takes precedence over every other classification.
        val unconfirmed = wasUncertain || error is CreationUnconfirmed
        mutableState.value =
            state.value.copy(
                loading = false,
                saving = false,
                uncertain = unconfirmed,
                createdId = confirmationError?.createdId ?: state.value.createdId,
                problem =
                    when {
                        unconfirmed -> CreationProblem.UNCONFIRMED
                        // A RenameException with CONFLICT maps to CONFLICT, which blocks save; any
                        // other rename failure is treated as invalid input, which the next draft
                        // edit clears.
                        error is RenameException -> {
                            if (error.failure == RenameFailure.CONFLICT) {
                                CreationProblem.CONFLICT
                            } else {
                                CreationProblem.INVALID_INPUT
                            }
                        }
                        accountError?.reason == AccountError.ACCESS_DENIED -> CreationProblem.DENIED
                        accountError?.reason == AccountError.NETWORK -> CreationProblem.NETWORK
                        else -> CreationProblem.UNAVAILABLE
                    },
            )
    }
}
