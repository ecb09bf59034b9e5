/*
 * Holds the beacon list state for the signed-in account and keeps stale results out of it.
 * updateAccount derives a BeaconSession from the account and revision, and decides whether
 * fetching is allowed. refresh calls the api and publishes the result only if the session and
 * requestId are unchanged when the call returns. Session changes, session expiry and applyChange
 * all advance requestId, so any fetch still in flight is discarded. updateAccount must run before
 * refresh, which does nothing without a session and canFetch.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.records.RecordChange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ClientBeaconsRepository(
    private val api: ClientBeaconsApi,
    private val invalidateSession: suspend (Long) -> Unit,
) {
    private val mutableState = MutableStateFlow(ClientBeaconsState())
    val state: StateFlow<ClientBeaconsState> = mutableState.asStateFlow()
    private var session: BeaconSession? = null
    /**
     * Generation counter: each refresh keeps its own value and drops its result once this counter
     * has moved on.
     */
    private var requestId = 0L
    /**
     * True only while the account is CONNECTED with a session; OFFLINE and CHECKING keep the
     * session but block fetching.
     */
    private var canFetch = false

    fun updateAccount(account: AccountState, revision: Long): Boolean {
        val previousCanFetch = canFetch
        // Only these statuses keep a session; any other status clears it even if an account object
        // is present.
        val protectedStatus = account.status in setOf(
            AccountStatus.CONNECTED,
            AccountStatus.OFFLINE,
            AccountStatus.CHECKING,
        )
        val nextSession = if (protectedStatus) {
            account.account?.let { BeaconSession(it.id, revision) }
        } else {
            null
        }
        canFetch = account.status == AccountStatus.CONNECTED && nextSession != null
        // On a change, the previous results are cleared and requestId advances, so any refresh
        // started under the old session drops its result.
        val sessionChanged = nextSession != session
        if (sessionChanged) {
            requestId += 1
            session = nextSession
            mutableState.value = ClientBeaconsState(
                session = nextSession,
                status = if (nextSession == null && !account.busy) {
                    BeaconListStatus.SIGN_IN_REQUIRED
                } else {
                    BeaconListStatus.CHECKING_ACCOUNT
                },
                error = account.error,
            )
        } else if (nextSession == null) {
            mutableState.value = ClientBeaconsState(
                status = if (account.busy) {
                    BeaconListStatus.CHECKING_ACCOUNT
                } else {
                    BeaconListStatus.SIGN_IN_REQUIRED
                },
                error = account.error,
            )
        }
        // Offline keeps a READY list visible and attaches an error, so OFFLINE with no account
        // error gives NETWORK; otherwise the list becomes ERROR.
        if (nextSession != null && account.status == AccountStatus.OFFLINE) {
            val current = mutableState.value
            mutableState.value = if (current.status == BeaconListStatus.READY) {
                current.copy(refreshing = false, error = account.error ?: AccountError.NETWORK)
            } else {
                ClientBeaconsState(
                    session = nextSession,
                    status = BeaconListStatus.ERROR,
                    error = account.error ?: AccountError.NETWORK,
                )
            }
        }
        // True when fetching has just become possible, or when the session changed while fetching
        // was allowed, which tells the caller to run refresh; CHECKING followed by CONNECTED with
        // the same session returns true once.
        return canFetch && (!previousCanFetch || sessionChanged)
    }

    suspend fun refresh() {
        val active = session ?: return
        if (!canFetch) return
        // The request takes a fresh generation, so any earlier call still in flight loses.
        val request = requestId + 1
        requestId = request
        val previous = mutableState.value
        // A READY list stays READY while it reloads, so its beacons remain visible; the previous
        // error is cleared.
        mutableState.value = previous.copy(
            status = if (previous.status == BeaconListStatus.READY) {
                BeaconListStatus.READY
            } else {
                BeaconListStatus.LOADING
            },
            refreshing = true,
            error = null,
        )
        try {
            val overview = api.beacons()
            // The result is dropped if the session changed, or if a later refresh, session change
            // or applyChange advanced requestId in the meantime.
            if (session != active || request != requestId) return
            mutableState.value = ClientBeaconsState(
                status = BeaconListStatus.READY,
                session = active,
                beacons = overview.beacons,
                completeness = overview.completeness,
                materialsByBeacon = overview.materialsByBeacon,
                associationsAvailable = overview.associationsAvailable,
                groups = overview.groups,
            )
        } catch (error: CancellationException) {
            // Cancellation restores the state from before the refresh only if this request is
            // still current, then rethrows so the cancellation propagates.
            if (session == active && request == requestId) {
                mutableState.value = previous.copy(refreshing = false)
            }
            throw error
        } catch (error: Exception) {
            if (session != active || request != requestId) return
            // Exceptions that are not AccountException count as INVALID_RESPONSE.
            val reason = (error as? AccountException)?.reason ?: AccountError.INVALID_RESPONSE
            // Expiry drops the session and blocks fetching before invalidateSession is called with
            // the session's revision, so no later refresh reuses that session.
            if (reason == AccountError.SESSION_EXPIRED) {
                requestId += 1
                session = null
                canFetch = false
                mutableState.value = ClientBeaconsState(error = reason)
                invalidateSession(active.revision)
                return
            }
            // Transient errors keep an existing READY list and attach the error; any other error,
            // or a failure before the first load, replaces the state with ERROR.
            if (
                reason in setOf(
                    AccountError.NETWORK,
                    AccountError.SERVER,
                    AccountError.RATE_LIMITED,
                ) &&
                previous.status == BeaconListStatus.READY
            ) {
                mutableState.value = previous.copy(refreshing = false, error = reason)
            } else {
                mutableState.value = ClientBeaconsState(
                    status = BeaconListStatus.ERROR,
                    session = active,
                    error = reason,
                )
            }
        }
    }

    /**
     * Ignores changes for other sessions; for the current one it advances requestId, so a refresh
     * in flight discards its result, and it clears refreshing.
     */
    fun applyChange(change: RecordChange) {
        if (state.value.session != change.session) return
        requestId += 1
        mutableState.value = state.value.copy(refreshing = false)
    }
}
