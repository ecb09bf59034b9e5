/*
 * Keeps the cookies and cached account for one origin as an OkHttp cookie jar, loading them from
 * the session store when built and writing them back after each change. Cookies from other origins
 * or domains are ignored both ways. The cached account is exposed only while a live root-path
 * session cookie exists. clear drops everything and bumps a generation, so jars from
 * forCurrentSession go silent.
 */
package com.garrolio.app.account

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class AccountCookies(
    private val origin: HttpUrl,
    private val store: AccountSessionStore,
    private val now: () -> Long = System::currentTimeMillis
) : CookieJar {
    // Bumped by clear() so jars from forCurrentSession() stop working once the session is dropped.
    private var generation = 0L
    private var cookies: MutableList<Cookie> = mutableListOf()
    private var account: ClientAccount? = null
    var expiredOnLoad = false
        private set
    var storageFailed = false
        private set

    init {
        try {
            val stored = store.read()
            cookies = stored?.cookies.orEmpty()
                .mapNotNull { Cookie.parse(origin, it) }
                .filter(::allowed)
                .toMutableList()
            // Checked before the next line prunes expired cookies, since afterwards an expired
            // session cookie could no longer be seen.
            expiredOnLoad = cookies.any { it.name == SESSION_COOKIE && it.expiresAt <= now() }
            cookies.removeAll { it.expiresAt <= now() }
            // A store without a live session is wiped rather than kept.
            if (hasSession()) account = stored?.account else stored?.let { clear() }
        } catch (_: Exception) {
            cookies = mutableListOf()
            account = null
            storageFailed = true
            // Any read or parse failure starts empty and tries to wipe the store, ignoring a
            // second failure.
            runCatching { store.clear() }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!sameOrigin(url)) return
        val next = this.cookies.toMutableList()
        cookies.filter(::allowed).forEach { cookie ->
            next.removeAll { it.name == cookie.name && it.path == cookie.path && it.domain == cookie.domain }
            if (cookie.expiresAt > now()) next += cookie
        }
        this.cookies = next
        this.cookies.removeAll { it.expiresAt <= now() }
        // Losing the session cookie forgets the account.
        if (!hasSession()) account = null
        else expiredOnLoad = false
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        if (!sameOrigin(url)) emptyList() else cookies.filter { it.expiresAt > now() && it.matches(url) }

    @Synchronized
    fun hasSession(): Boolean = cookies.any {
        it.name == SESSION_COOKIE && it.path == "/" && it.expiresAt > now()
    }

    @Synchronized
    fun cachedAccount(): ClientAccount? = account.takeIf { hasSession() }

    @Synchronized
    fun saveAccount(value: ClientAccount) {
        // An account without a session cookie is rejected as an invalid response.
        if (!hasSession()) throw AccountException(AccountError.INVALID_RESPONSE)
        account = value
        persist()
    }

    @Synchronized
    fun clear() {
        generation++
        cookies.clear()
        account = null
        store.clear()
    }

    @Synchronized
    fun forCurrentSession(): CookieJar {
        val expected = generation
        return object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
                this@AccountCookies.saveIfCurrent(expected, url, cookies)
            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                this@AccountCookies.loadIfCurrent(expected, url)
        }
    }

    @Synchronized
    private fun saveIfCurrent(expected: Long, url: HttpUrl, cookies: List<Cookie>) {
        // Example: a jar taken at generation 2 sees 3 after clear(), so a late response cannot
        // revive a dropped session.
        if (generation == expected) saveFromResponse(url, cookies)
    }

    @Synchronized
    private fun loadIfCurrent(expected: Long, url: HttpUrl): List<Cookie> =
        if (generation == expected) loadForRequest(url) else emptyList()

    private fun persist() {
        store.write(StoredAccountSession(cookies.map(Cookie::toString), account))
    }

    private fun sameOrigin(url: HttpUrl) =
        url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port
    private fun allowed(cookie: Cookie) = cookie.domain == origin.host

    companion object {
        const val SESSION_COOKIE = "geobeacons_session"
    }
}
