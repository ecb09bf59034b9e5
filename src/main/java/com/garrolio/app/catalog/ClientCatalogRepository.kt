/*
 * Keeps the catalog screen state for the signed-in account and loads data for the current key
 * through the API. updateAccount runs on account changes, derives the session and whether fetching
 * is allowed, and its true result signals that a refresh is due. navigate, refresh, applyChange
 * and session loss all advance requestId, so an in-flight refresh whose id or session no longer
 * matches drops its result. An expired session resets the state and invalidates the session by its
 * revision.
 */
package com.garrolio.app.catalog

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.BeaconSession
import com.garrolio.app.records.RecordChange

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ClientCatalogRepository(
    private val api: ClientCatalogApi,
    private val invalidateSession: suspend (Long) -> Unit,
) {
    private val mutableState = MutableStateFlow(CatalogState())
    val state: StateFlow<CatalogState> = mutableState.asStateFlow()

    // Bumped whenever a pending request's result must be ignored.
    private var requestId = 0L
    /**
     * This is true only while the account is CONNECTED with a session. refresh does nothing
     * otherwise, and navigate picks LOADING from it.
     */
    private var fetchable = false

    fun updateAccount(account: AccountState, revision: Long): Boolean {
        val previous = state.value
        // CONNECTED, CHECKING and OFFLINE accounts with an id all get a session, so an offline
        // account keeps its session but is not fetchable.
        val session = account.takeIf {
            it.status in setOf(AccountStatus.CONNECTED, AccountStatus.CHECKING, AccountStatus.OFFLINE)
        }
            ?.account
            ?.id
            ?.let { BeaconSession(it, revision) }
        val wasFetchable = fetchable
        fetchable = account.status == AccountStatus.CONNECTED && session != null
        val sessionChanged = session != previous.session
        // Losing fetchability also discards pending results, for example when an account moves
        // from CONNECTED to OFFLINE.
        if (sessionChanged || wasFetchable && !fetchable) requestId += 1
        // The state is rebuilt, dropping data, when the session changes or there is none. An
        // unchanged session keeps its data.
        if (sessionChanged || session == null) {
            mutableState.value = CatalogState(
                key = previous.key.cleanRoot(),
                status = when {
                    account.busy || session != null -> BeaconListStatus.CHECKING_ACCOUNT
                    else -> BeaconListStatus.SIGN_IN_REQUIRED
                },
                session = session,
                error = account.error,
                timezone = account.account?.timezone,
            )
        }
        // When offline, loaded data stays READY with a NETWORK error unless the account carries
        // one. With no data the screen shows ERROR.
        if (session != null && account.status == AccountStatus.OFFLINE) {
            val current = state.value
            mutableState.value = current.copy(
                status = if (current.data == null) BeaconListStatus.ERROR else BeaconListStatus.READY,
                refreshing = false,
                error = account.error ?: AccountError.NETWORK,
            )
        }
        // This returns true when fetching has just become possible, or when the session changed
        // while fetching is allowed.
        return fetchable && (sessionChanged || !wasFetchable)
    }

    fun navigate(key: CatalogKey) {
        // Navigating to the current key is a no-op. Otherwise the old data is cleared and a
        // pending refresh is discarded, and data arrives only through refresh.
        if (key == state.value.key) return
        requestId += 1
        mutableState.value = state.value.copy(
            key = key,
            status = when {
                fetchable -> BeaconListStatus.LOADING
                state.value.session != null && state.value.error == null ->
                    BeaconListStatus.CHECKING_ACCOUNT
                state.value.session == null -> BeaconListStatus.SIGN_IN_REQUIRED
                else -> BeaconListStatus.ERROR
            },
            data = null,
            refreshing = false,
            error = if (fetchable) null else state.value.error,
        )
    }

    suspend fun refresh(force: Boolean = false) {
        val current = state.value
        val session = current.session ?: return
        if (!fetchable) return
        requestId += 1
        // expected captures this request's id, and any later bump by another call makes the result
        // stale.
        val expected = requestId
        mutableState.value = current.copy(
            status = if (current.data == null) BeaconListStatus.LOADING else BeaconListStatus.READY,
            refreshing = true,
            error = null,
        )
        try {
            val data = api.catalog(current.key, force)
            // The session is compared as well, because updateAccount can replace it while the call
            // is suspended.
            if (expected != requestId || session != state.value.session) return
            mutableState.value = state.value.copy(
                status = BeaconListStatus.READY,
                data = data,
                refreshing = false,
                error = null,
            )
        } catch (cancelled: CancellationException) {
            if (expected == requestId && session == state.value.session) {
                // This restores the snapshot taken before the request, minus the refreshing flag,
                // then rethrows so cancellation propagates.
                mutableState.value = current.copy(refreshing = false)
            }
            throw cancelled
        } catch (error: Exception) {
            if (expected != requestId || session != state.value.session) return
            // Exceptions other than AccountException are treated as INVALID_RESPONSE.
            val mapped = (error as? AccountException)?.reason ?: AccountError.INVALID_RESPONSE
            when {
                mapped == AccountError.SESSION_EXPIRED -> {
                    requestId += 1
                    fetchable = false
                    // The reset uses the defaults, SIGN_IN_REQUIRED with no session. requestId and
                    // fetchable are changed first, so no result lands before invalidateSession
                    // runs.
                    mutableState.value = CatalogState(key = current.key.cleanRoot(), error = mapped)
                    invalidateSession(session.revision)
                }
                // Transient failures keep the stale data and show the error. Any other error, or a
                // failure with no data, clears the data and shows ERROR.
                current.data != null &&
                    mapped in setOf(AccountError.NETWORK, AccountError.SERVER, AccountError.RATE_LIMITED) ->
                    mutableState.value = current.copy(refreshing = false, error = mapped)
                else -> mutableState.value = current.copy(
                    status = BeaconListStatus.ERROR,
                    data = null,
                    refreshing = false,
                    error = mapped,
                )
            }
        }
    }

    fun applyChange(change: RecordChange) {
        // Changes for another session are ignored. The bump makes a pending refresh drop its
        // result rather than overwrite the renamed data.
        if (state.value.session != change.session) return
        requestId += 1
        mutableState.value = state.value.copy(
            data = state.value.data?.renamed(change),
            refreshing = false,
        )
    }
}
