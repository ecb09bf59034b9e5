/*
 * Wraps one OkHttp client as the JSON API for login, account context, beacons, dashboard and
 * catalog screens. Nearly every request goes through call, which resolves a path against the base
 * URL, binds the cookie jar to the current session, caps the response size and parses a JSON
 * object. It turns every failure into an AccountException or RenameException. Higher-level methods
 * hand those objects to parsers and check that echoed ids match what was asked. optionalFetch
 * lets secondary fetches fail to null while still passing an expired session upward, and
 * captureSession yields a copy pinned to the current cookies.
 */
package com.garrolio.app.account

import com.garrolio.app.beacons.ClientBeaconOverview
import com.garrolio.app.beacons.ClientBeaconParser
import com.garrolio.app.beacons.ClientBeaconsApi
import com.garrolio.app.catalog.CatalogData
import com.garrolio.app.catalog.CatalogKey
import com.garrolio.app.catalog.CatalogParser
import com.garrolio.app.catalog.ClientCatalogApi
import com.garrolio.app.dashboard.ClientDashboard
import com.garrolio.app.dashboard.ClientDashboardApi
import com.garrolio.app.dashboard.DashboardParser
import com.garrolio.app.dashboard.dashboardWidgetIds
import com.garrolio.app.records.RenameException
import com.garrolio.app.records.RenameFailure
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Account, beacon, dashboard and catalog calls over one cookie session. */
class GeoBeaconsAccountApi(
    private val baseUrl: HttpUrl,
    private val client: OkHttpClient,
) : AccountApi, ClientBeaconsApi, ClientDashboardApi, ClientCatalogApi {
    /**
     * Trailing slashes are trimmed so the Origin header is the bare server root; a base URL ending
     * in "/" is sent without that slash.
     */
    private val origin = baseUrl.toString().trimEnd('/')

    /**
     * POST /api/auth/login. Requests with a body carry the server root as
     * their Origin header.
     */
    override suspend fun login(email: String, password: String) {
        // The email is trimmed, but the password is sent exactly as typed.
        val body = JsonObject().apply {
            addProperty("email", email.trim())
            addProperty("password", password)
        }
        // Passing login = true makes a 401 mean INVALID_CREDENTIALS rather than SESSION_EXPIRED.
        val result = call("/api/auth/login", body, login = true)
        // Anything but a literal true, including a missing field, counts as a failed login even on
        // a 2xx reply.
        if (result["success"]?.asBoolean != true) {
            throw AccountException(AccountError.INVALID_RESPONSE)
        }
    }

    override suspend fun account(): ClientAccount {
        // Without a body this is a GET, and the default 128 KiB cap applies.
        val payload = call("/api/client/context")
        return try {
            // A server that answers but reports no authentication is treated like an expired
            // session.
            if (payload["authenticated"]?.asBoolean != true) {
                throw AccountException(AccountError.SESSION_EXPIRED)
            }
            val client = payload.getAsJsonObject("client")
            // The id must parse as a UUID or the whole reply is rejected; the other three fields
            // become null when absent or JSON null.
            ClientAccount(
                id = client["id"].asString.also { UUID.fromString(it) },
                publicId = client["publicId"]?.takeIf { !it.isJsonNull }?.asLong,
                displayName = client["displayName"]?.takeIf { !it.isJsonNull }?.asString,
                timezone = client["timezone"]?.takeIf { !it.isJsonNull }?.asString,
            )
        } catch (error: AccountException) {
            // Rethrown as is, so SESSION_EXPIRED is not flattened into INVALID_RESPONSE by the
            // catch below.
            throw error
        } catch (error: Exception) {
            // A missing client object, wrong JSON types or a malformed id all end here.
            throw AccountException(AccountError.INVALID_RESPONSE)
        }
    }

    override suspend fun logout() {
        // An empty JSON object as body makes this a POST that carries the Origin header.
        val result = call("/api/auth/logout", JsonObject())
        if (result["success"]?.asBoolean != true) {
            throw AccountException(AccountError.INVALID_RESPONSE)
        }
    }

    /**
     * The overview may be large, so the cap is 8L * 1_048_576L, which is 8 MiB.
     */
    override suspend fun beacons(): ClientBeaconOverview = ClientBeaconParser.parse(
        call("/api/client/beacons/overview", maxBytes = 8L * 1_048_576L),
    )

    /**
     * supervisorScope keeps a failing gateway or layout fetch from cancelling its siblings, and
     * the metrics call runs in this body while both async fetches proceed.
     */
    override suspend fun dashboard(force: Boolean): ClientDashboard = supervisorScope {
        val gateways = async {
            // The gateway and layout results may come back null on any AccountException other than
            // an expired session.
            optionalFetch { DashboardParser.gateways(call("/api/gateways", maxBytes = 2L * 1_048_576L)) }
        }
        val widgets = async {
            optionalFetch { DashboardParser.widgets(call("/api/client/dashboard/layout")) }
        }
        // Metrics are required, so their failure fails the dashboard. A missing layout falls back
        // to dashboardWidgetIds, and the last argument is true when either optional part came back
        // null. Awaiting the same Deferred twice returns the same value.
        ClientDashboard(
            DashboardParser.metrics(
                call("/api/client/dashboard/geofences" + if (force) "?refresh=force" else "", maxBytes = 8L * 1_048_576L),
            ),
            gateways.await(),
            widgets.await() ?: dashboardWidgetIds,
            gateways.await() == null || widgets.await() == null,
        )
    }

    /**
     * Each key maps to fixed routes and size caps, and force adds refresh=force only to sites and
     * site inventory.
     */
    override suspend fun catalog(key: CatalogKey, force: Boolean): CatalogData = when (key) {
        CatalogKey.Sites -> CatalogParser.sites(
            call("/api/client/sites" + if (force) "?refresh=force" else "", maxBytes = 8L * 1_048_576L),
        )
        CatalogKey.Gateways -> CatalogParser.gateways(call("/api/gateways", maxBytes = 4L * 1_048_576L))
        is CatalogKey.Site -> {
            // The checked id is used both in the path and to verify the reply.
            val id = CatalogParser.requireId(key.id)
            val site = CatalogParser.inventory(
                call(
                    "/api/client/sites/$id?resource=inventory&mode=live" + if (force) "&refresh=force" else "",
                    maxBytes = 8L * 1_048_576L,
                ),
            )
            // A reply describing a different site than the one requested is rejected.
            if (site.site.id != id) throw AccountException(AccountError.INVALID_RESPONSE)
            val fenceId = site.site.geofenceId
            when {
                // The zone lookup is skipped and zone cleared unless the site has a geofence and
                // its geographic evaluation is exactly "AVAILABLE".
                fenceId == null || site.site.geographicEvaluation != "AVAILABLE" -> site.copy(zone = null)
                else -> {
                    // Zone detail is optional enrichment, read from the geofence collection.
                    val zone = optionalFetch {
                        // The whole geofence collection is fetched and the zone is picked out by
                        // fenceId; a non-session failure leaves zone null.
                        CatalogParser.zone(call("/api/client/geofences", maxBytes = 4L * 1_048_576L), fenceId)
                    }
                    site.copy(zone = zone)
                }
            }
        }
        is CatalogKey.Materials -> {
            val query = key.query
            // An unknown category, association or sort, or a page below 1, throws
            // IllegalArgumentException before any request and outside call's error mapping.
            require(
                query.page > 0 &&
                    query.category in listOf(
                        "ALL", "KEYS_ACCESS", "VEHICLE_TRAILER", "TOOLS_EQUIPMENT",
                        "BAG_PORTABLE", "GOODS_PACKAGE", "OTHER",
                    ) &&
                    query.association in setOf("ALL", "WITH_BEACON", "WITHOUT_BEACON") &&
                    query.sort in setOf("NAME_ASC", "NAME_DESC", "UPDATED_DESC"),
            )
            // HttpUrl's builder percent-encodes the search text and the other values, and the page
            // size is fixed at 20.
            val path = requireNotNull(baseUrl.resolve("/api/client/materials"))
                .newBuilder()
                .addQueryParameter("q", query.search)
                .addQueryParameter("category", query.category)
                .addQueryParameter("association", query.association)
                .addQueryParameter("sort", query.sort)
                .addQueryParameter("page", query.page.toString())
                .addQueryParameter("pageSize", "20")
                .build()
            // Only the encoded path and query are passed on, and call resolves them against the
            // base URL again.
            CatalogParser.materials(
                call(path.encodedPath + "?" + path.encodedQuery, maxBytes = 4L * 1_048_576L),
            )
        }
        is CatalogKey.Material -> {
            val id = CatalogParser.requireId(key.id)
            // History and photo are fetched concurrently; either may fail without
            // failing the material, except for an expired session.
            supervisorScope {
                // The material itself is fetched first and on its own, and its failure fails the
                // whole key.
                val materialRaw = call("/api/client/materials/$id")
                val material = CatalogParser.material(materialRaw)
                // A mismatched id is rejected before history or photo are requested.
                if (material.id != id) throw AccountException(AccountError.INVALID_RESPONSE)
                val history = async {
                    optionalFetch {
                        CatalogParser.history(
                            call("/api/client/materials/$id?resource=history", maxBytes = 4L * 1_048_576L),
                        )
                    }
                }
                // A material without a photo version costs no photo request.
                val photo = async {
                    if (material.photoVersion == null) null else optionalFetch { materialPhoto(id) }
                }
                // canManage is read from the raw reply, and anything but true means false.
                CatalogData.Material(
                    material, history.await(), photo.await(),
                    materialRaw["canManage"]?.asBoolean == true,
                )
            }
        }
        is CatalogKey.Gateway -> {
            val id = CatalogParser.requireId(key.id)
            val gateway = CatalogParser.gateway(call("/api/gateways/$id"))
            // Like sites and materials, a gateway reply must echo the requested id.
            if (gateway.id != id) throw AccountException(AccountError.INVALID_RESPONSE)
            CatalogData.Gateway(gateway)
        }
    }

    /**
     * Only AccountException is absorbed, and only when its reason is not SESSION_EXPIRED.
     * RenameException and other exceptions still propagate, and cancellation is rethrown
     * untouched.
     */
    internal suspend fun <T> optionalFetch(block: suspend () -> T): T? = try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (expired: AccountException) {
        if (expired.reason == AccountError.SESSION_EXPIRED) throw expired else null
    }

    private suspend fun call(
        path: String,
        body: JsonObject? = null,
        login: Boolean = false,
        maxBytes: Long = 128L * 1_024L,
        method: String? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Without a body the request is a GET. With one, it uses method, or POST by default, and
        // carries the Origin header.
        val request = Request.Builder()
            .url(requireNotNull(baseUrl.resolve(path)))
            .header("Accept", "application/json")
            .apply {
                if (body != null) {
                    header("Origin", origin)
                    method(
                        method ?: "POST",
                        body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()),
                    )
                }
            }
            .build()
        // When the client's jar is AccountCookies, each call runs on a derived client whose jar is
        // bound to the current session.
        try {
            ((client.cookieJar as? AccountCookies)
                ?.let { client.newBuilder().cookieJar(it.forCurrentSession()).build() }
                ?: client)
                .newCall(request)
                .execute()
                .use { response ->
                    when (response.code) {
                        // A 401 means bad credentials only for the login call; everywhere else it
                        // means the session expired.
                        401 -> throw AccountException(
                            if (login) AccountError.INVALID_CREDENTIALS else AccountError.SESSION_EXPIRED,
                        )
                        403 -> throw AccountException(AccountError.ACCESS_DENIED)
                        429 -> throw AccountException(AccountError.RATE_LIMITED)
                        // A 409 or 400 becomes a RenameException only when PATCH or POST was
                        // passed explicitly in method. Otherwise it falls through to
                        // INVALID_RESPONSE below.
                        409 -> if (method in setOf("PATCH", "POST")) {
                            throw RenameException(RenameFailure.CONFLICT)
                        }
                        400 -> if (method in setOf("PATCH", "POST")) {
                            throw RenameException(RenameFailure.INVALID_NAME)
                        }
                    }
                    // This runs after the status mapping above, so any 5xx reply becomes SERVER.
                    if (response.code >= 500) throw AccountException(AccountError.SERVER)
                    if (!response.isSuccessful) throw AccountException(AccountError.INVALID_RESPONSE)
                    val responseBody = response.body
                        ?: throw AccountException(AccountError.INVALID_RESPONSE)
                    // source.request(maxBytes + 1) buffers at most one byte past the cap. With the
                    // 128 KiB default, a 131073-byte body fills the buffer beyond 131072 bytes and
                    // is rejected before parsing.
                    val source = responseBody.source()
                    source.request(maxBytes + 1)
                    if (source.buffer.size > maxBytes) {
                        throw AccountException(AccountError.INVALID_RESPONSE)
                    }
                    // A reply that is valid JSON but not an object fails asJsonObject and is
                    // mapped to INVALID_RESPONSE below.
                    JsonParser.parseString(responseBody.string()).asJsonObject
                }
        } catch (cancellation: CancellationException) {
            // Cancellation and both typed exceptions keep their identity; I/O errors become
            // NETWORK and everything else, such as parse errors, becomes INVALID_RESPONSE.
            throw cancellation
        } catch (rename: RenameException) {
            throw rename
        } catch (account: AccountException) {
            throw account
        } catch (network: IOException) {
            throw AccountException(AccountError.NETWORK)
        } catch (error: Exception) {
            throw AccountException(AccountError.INVALID_RESPONSE)
        }
    }

    /**
     * The copy keeps the base URL, binds its cookie jar to the current session when possible, and
     * does not retry on connection failure.
     */
    internal fun captureSession(): GeoBeaconsAccountApi {
        val cookies = (client.cookieJar as? AccountCookies)?.forCurrentSession()
            ?: client.cookieJar
        return GeoBeaconsAccountApi(
            baseUrl,
            client.newBuilder().cookieJar(cookies).retryOnConnectionFailure(false).build(),
        )
    }

    /**
     * Exposes call to the package without the login flag, so a 401 here always means
     * SESSION_EXPIRED.
     */
    internal suspend fun json(
        path: String,
        body: JsonObject? = null,
        method: String? = null,
        maxBytes: Long = 128L * 1_024L,
    ): JsonObject = call(path, body, maxBytes = maxBytes, method = method)

    // Session-bound bytes of a material's photo, fetched from a fixed route
    // under the base URL.
    private suspend fun materialPhoto(id: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(requireNotNull(baseUrl.resolve("/api/client/materials/$id/photo")))
                .header("Accept", "image/webp,image/jpeg,image/png")
                .build()
            val session = (client.cookieJar as? AccountCookies)
                ?.let { client.newBuilder().cookieJar(it.forCurrentSession()).build() }
                ?: client
            session.newCall(request).execute().use { response ->
                when {
                    // Unlike call, any non-2xx status other than 401 and 403 is reported as
                    // SERVER.
                    response.code == 401 -> throw AccountException(AccountError.SESSION_EXPIRED)
                    response.code == 403 -> throw AccountException(AccountError.ACCESS_DENIED)
                    !response.isSuccessful -> throw AccountException(AccountError.SERVER)
                }
                // Only webp, jpeg and png images are accepted.
                val media = response.body?.contentType()
                    ?: throw AccountException(AccountError.INVALID_RESPONSE)
                if (media.type != "image" ||
                    media.subtype !in setOf("webp", "jpeg", "png")
                ) {
                    throw AccountException(AccountError.INVALID_RESPONSE)
                }
                // An over-limit body is invalid.
                val source = response.body!!.source()
                // This is the same bounded-buffer check as in call, with a fixed cap of 4_000_000
                // bytes.
                source.request(4_000_000L + 1)
                if (source.buffer.size > 4_000_000L) {
                    throw AccountException(AccountError.INVALID_RESPONSE)
                }
                // Returns the buffered image bytes.
                source.readByteArray()
            }
        } catch (error: AccountException) {
            throw error
        } catch (network: IOException) {
            // Only IOException is remapped, so other exceptions escape to the caller of
            // optionalFetch.
            throw AccountException(AccountError.NETWORK)
        }
    }
}
