/*
 * Holds the dashboard screen state in a StateFlow that account updates, network fetches and local
 * record edits all write to. updateAccount turns the account status into a session and tells the
 * caller whether refresh should run next. refresh fetches from the api and keeps a result only if
 * the session and request counter are unchanged when it returns. applyChange renames gateways in
 * place and bumps the same counter, so a fetch started before the edit is dropped. The shared
 * fields are plain vars with no synchronization here.
 */
package com.garrolio.app.dashboard

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.BeaconSession
import com.garrolio.app.records.RecordChange
import com.garrolio.app.records.RecordKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ClientDashboardRepository(
    private val api: ClientDashboardApi,
    private val invalidateSession: suspend (Long) -> Unit,
) {
    private val mutableState = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = mutableState.asStateFlow()

    /**
     * True only when the account is CONNECTED and a session exists; refresh returns at once
     * otherwise.
     */
    private var canFetch = false

    // Bumped on every session or data change so that stale responses are ignored.
    private var requestId = 0L

    private var session: BeaconSession? = null

    private var timezone: String? = null

    fun updateAccount(account: AccountState, revision: Long): Boolean {
        val previousCanFetch = canFetch
        // OFFLINE and CHECKING still keep a session so cached data can stay on screen, even though
        // only CONNECTED allows fetching.
        val sessionAccount = if (account.status in setOf(AccountStatus.CONNECTED, AccountStatus.OFFLINE, AccountStatus.CHECKING)) {
            account.account
        } else {
            null
        }
        val nextSession = sessionAccount?.let { BeaconSession(it.id, revision) }
        canFetch = account.status == AccountStatus.CONNECTED && nextSession != null
        timezone = account.account?.timezone
        val sessionChanged = nextSession != session
        if (sessionChanged) {
            // Bumping the counter makes any refresh still in flight discard its result.
            requestId += 1
            session = nextSession
            mutableState.value =
                DashboardState(
                    status =
                        if (nextSession == null && !account.busy) {
                            BeaconListStatus.SIGN_IN_REQUIRED
                        } else {
                            BeaconListStatus.CHECKING_ACCOUNT
                        },
                    session = nextSession,
                    error = account.error,
                )
        } else if (nextSession == null) {
            // The session was already null, so only the status and error are updated, from the
            // busy flag.
            mutableState.value =
                DashboardState(
                    status =
                        if (account.busy) {
                            BeaconListStatus.CHECKING_ACCOUNT
                        } else {
                            BeaconListStatus.SIGN_IN_REQUIRED
                        },
                    error = account.error,
                )
        }
        // When offline with a session, existing data stays READY and a missing error defaults to
        // NETWORK; without data the status is ERROR.
        if (nextSession != null &&
            account.status == AccountStatus.OFFLINE
        ) {
            mutableState.value =
                mutableState.value.copy(
                    status = if (mutableState.value.data != null) BeaconListStatus.READY else BeaconListStatus.ERROR,
                    refreshing = false,
                    error = account.error ?: AccountError.NETWORK,
                )
        }
        // For example, going from CHECKING to CONNECTED with the same session returns true because
        // fetching was not allowed before, while a second CONNECTED update with the same session
        // returns false.
        return canFetch && (!previousCanFetch || sessionChanged)
    }

    suspend fun refresh(force: Boolean = false) {
        val activeSession = session ?: return
        if (!canFetch) return
        // Captures this call's id; any later bump from another refresh, updateAccount or
        // applyChange makes this result stale.
        val currentRequest = ++requestId
        val current = mutableState.value
        // Data already loaded stays visible as READY while reloading.
        mutableState.value =
            current.copy(
                status = if (current.data != null) BeaconListStatus.READY else BeaconListStatus.LOADING,
                refreshing = true,
                error = null,
            )
        try {
            val data = api.dashboard(force)
            if (activeSession != session || currentRequest != requestId) return
            mutableState.value =
                DashboardState(
                    status = BeaconListStatus.READY,
                    session = activeSession,
                    data = data,
                    timezone = timezone,
                )
        } catch (e: CancellationException) {
            // Loading is cleared only if this request is still current, and the exception is
            // rethrown so cancellation still propagates.
            if (activeSession == session && currentRequest == requestId) {
                mutableState.value = current.copy(refreshing = false)
            }
            throw e
        } catch (error: Exception) {
            if (activeSession != session || currentRequest != requestId) return
            // Any failure that is not an AccountException is treated as INVALID_RESPONSE.
            val reason = (error as? AccountException)?.reason ?: AccountError.INVALID_RESPONSE
            // An expired session clears the session and fetching flag, resets the state to the
            // bare error, and passes the revision this request used to invalidateSession.
            if (reason == AccountError.SESSION_EXPIRED) {
                requestId += 1
                session = null
                canFetch = false
                mutableState.value =
                    DashboardState(
                        error = reason,
                    )
                invalidateSession(activeSession.revision)
                return
            }
            // Transient errors keep the previous data and only attach the error.
            if (reason in setOf(AccountError.NETWORK, AccountError.SERVER, AccountError.RATE_LIMITED) && current.data != null) {
                mutableState.value = current.copy(refreshing = false, error = reason)
                return
            }
            // Any other error drops the data and shows ERROR.
            mutableState.value = DashboardState(status = BeaconListStatus.ERROR, session = activeSession, error = reason)
        }
    }

    fun applyChange(change: RecordChange) {
        if (state.value.session != change.session) return
        val data = state.value.data ?: return
        // The edit counts as newer than any fetch in flight, so that fetch cannot overwrite the
        // rename.
        requestId += 1
        mutableState.value =
            state.value.copy(
                data =
                    data.copy(
                        gateways =
                            data.gateways?.map {
                                // Only GATEWAY targets with a matching id are renamed; a null
                                // gateway list stays null.
                                if (change.target.kind == RecordKind.GATEWAY && it.id == change.target.id) it.copy(name = change.name) else it
                            },
                    ),
                refreshing = false,
            )
    }
}
