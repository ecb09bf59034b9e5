/*
 * Holds the signed-in account state, built from stored session cookies and a remote account API.
 * Every public operation runs under one mutex, so restore, login, logout and invalidation never
 * interleave. The starting state comes from the cookie store at construction: CHECKING with the
 * cached account when a session exists, otherwise an empty state that may carry a storage or
 * expiry error. A revision counter rises whenever local data is cleared or a login begins, so
 * invalidations aimed at an earlier session are ignored.
 */
package com.garrolio.app.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountRepository internal constructor(
    private val api: AccountApi,
    private val cookies: AccountCookies
) {
    private val mutex = Mutex()
    private val mutableRevision = MutableStateFlow(0L)
    private val mutableState = MutableStateFlow(
        if (cookies.hasSession()) AccountState(
            AccountStatus.CHECKING,
            cookies.cachedAccount()
        ) else AccountState(
            error = when {
                // A storage failure outranks an expired session when both flags are set.
                cookies.storageFailed -> AccountError.STORAGE
                cookies.expiredOnLoad -> AccountError.SESSION_EXPIRED
                else -> null
            }
        )
    )

    val sessionRevision: StateFlow<Long> = mutableRevision.asStateFlow()
    val state: StateFlow<AccountState> = mutableState.asStateFlow()

    suspend fun restore(): Unit = mutex.withLock {
        if (!cookies.hasSession()) {
            // The session counts as expired if state still held an account or the cookies reported
            // expiry at load.
            val expired = mutableState.value.account != null || cookies.expiredOnLoad
            val cleared = clearLocal()
            mutableState.value = AccountState(
                error = when {
                    !cleared -> AccountError.STORAGE
                    expired -> AccountError.SESSION_EXPIRED
                    else -> mutableState.value.error
                }
            )
            return@withLock
        }

        val cached = cookies.cachedAccount()
        mutableState.value = AccountState(AccountStatus.CHECKING, cached)
        try {
            val account = api.account()
            cookies.saveAccount(account)
            mutableState.value = AccountState(AccountStatus.CONNECTED, account)
        } catch (error: CancellationException) {
            mutableState.value = AccountState(
                if (cached != null) AccountStatus.OFFLINE else AccountStatus.SIGNED_OUT,
                cached
            )
            throw error
        } catch (error: Exception) {
            val reason = error.reason()
            // Transient failures keep the cached account and show OFFLINE, or SIGNED_OUT when
            // nothing is cached. Any other reason, including non-AccountException failures that
            // map to STORAGE, wipes local data.
            if (reason == AccountError.NETWORK || reason == AccountError.SERVER || reason == AccountError.RATE_LIMITED) {
                mutableState.value = AccountState(
                    if (cached != null) AccountStatus.OFFLINE else AccountStatus.SIGNED_OUT,
                    cached,
                    reason
                )
            } else {
                val cleared = clearLocal()
                mutableState.value = AccountState(error = if (cleared) reason else AccountError.STORAGE)
            }
        }
    }

    suspend fun login(email: String, password: String): Unit = mutex.withLock {
        mutableState.value = AccountState(AccountStatus.SIGNING_IN, null)
        try {
            // The revision rises before the clear, so a pending invalidateSession for the previous
            // session does nothing. If clear throws, the catch below retries it through
            // clearLocal.
            mutableRevision.value++
            cookies.clear()
            api.login(email, password)
            // A successful login must leave a session cookie. Without one, the response is treated
            // as invalid.
            if (!cookies.hasSession()) throw AccountException(AccountError.INVALID_RESPONSE)
            val account = api.account()
            cookies.saveAccount(account)
            mutableState.value = AccountState(AccountStatus.CONNECTED, account)
        } catch (error: CancellationException) {
            clearLocal()
            mutableState.value = AccountState()
            throw error
        } catch (error: Exception) {
            val cleared = clearLocal()
            mutableState.value = AccountState(error = if (cleared) error.reason() else AccountError.STORAGE)
        }
    }

    suspend fun logout(): Unit = mutex.withLock {
        mutableState.value = AccountState(AccountStatus.SIGNING_OUT, cookies.cachedAccount())
        var remoteConfirmed = false
        try {
            // With no session the server call is skipped, and remoteConfirmed still becomes true.
            if (cookies.hasSession()) api.logout()
            remoteConfirmed = true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        } finally {
            // Local state is always cleared, even when the server call fails or is cancelled
            val cleared = clearLocal()
            mutableState.value = AccountState(
                error = if (cleared) null else AccountError.STORAGE,
                localLogoutOnly = !remoteConfirmed
            )
        }
    }

    /**
     * For example, a caller reads revision 3, and a login then raises it to 4. A later
     * invalidateSession(3) changes nothing.
     */
    suspend fun invalidateSession(expectedRevision: Long) = mutex.withLock {
        if (mutableRevision.value == expectedRevision) {
            val cleared = clearLocal()
            mutableState.value = AccountState(error = if (cleared) AccountError.SESSION_EXPIRED else AccountError.STORAGE)
        }
    }

    // Bumps the session revision so that invalidations for an older session are ignored
    private fun clearLocal(): Boolean {
        mutableRevision.value++
        return runCatching { cookies.clear() }.isSuccess
    }

    /**
     * Any exception that is not an AccountException maps to STORAGE.
     */
    private fun Exception.reason() = (this as? AccountException)?.reason ?: AccountError.STORAGE
}
