// Stands in for the account service (https://app.service.example/), the guest relay (https://app.relay-gateway.example) and the custom HTTP upload endpoint (prefs.httpUrl).
package com.garrolio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence

class ServiceStub(seed: String = defaultSeed()) {
    val state = StubState(JsonParser.parseString(seed).asJsonObject)
    /** Bodies received by the custom HTTP uploader at [ingestUrl], oldest first. */
    val batches: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** Observations received by the account mobile gateway and the guest relay. */
    val detections get() = state.detections

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val challenges = ConcurrentHashMap.newKeySet<String>()
    private val relayTokens = ConcurrentHashMap<String, PublicKey>()
    private val random = SecureRandom()

    val port get() = checkNotNull(server) { "not started" }.address.port
    /** Account API base URL, with the trailing slash (PrefsManager.accountBaseUrl). */
    val baseUrl get() = "http://127.0.0.1:$port/"
    /** Server root without slash: the Origin the app sends, and the relay base (PrefsManager.relayBaseUrl). */
    val origin get() = baseUrl.trimEnd('/')
    val ingestUrl get() = baseUrl + "ingest"

    fun start(): ServiceStub = apply {
        val threads = Executors.newCachedThreadPool { Thread(it, "service-stub").apply { isDaemon = true } }
        pool = threads
        // Idle connections are kept as long as the app's OkHttp pool keeps them (5 minutes), not the JDK's 30 s.
        System.setProperty("sun.net.httpserver.idleInterval", "300")
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            executor = threads
            createContext("/") { exchange ->
                try {
                    respond(exchange, handle(Call(exchange)))
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- plumbing ---------------------------------------------------------------------------

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
        val raw: ByteArray = exchange.requestBody.readBytes()
        val cookies: Map<String, String> = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun json(): JsonObject = runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }
            .getOrElse { fail(400, "Objet JSON attendu") }
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: List<Pair<String, String>> = emptyList())

    private fun ok(body: JsonObject, status: Int = 200, vararg headers: Pair<String, String>) =
        Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8", headers.toList())

    private class Route(val method: String, pattern: String, val auth: Boolean, val handle: (Call, List<String>) -> Reply) {
        val regex = Regex(pattern.replace("{id}", "([0-9a-fA-F-]{36})"))
    }

    private fun handle(call: Call): Reply = try {
        val matching = routes.mapNotNull { route -> route.regex.matchEntire(call.path)?.let { route to it.groupValues.drop(1) } }
        val (route, ids) = matching.firstOrNull { it.first.method == call.method }
            ?: fail(if (matching.isEmpty()) 404 else 405, "Route inconnue")
        if (call.method != "GET" && call.path.startsWith("/api/") && call.header("Origin") != origin) fail(403, "Origine refusée")
        if (route.auth && call.cookies[SESSION]?.let(sessions::contains) != true) fail(401, "Session absente ou expirée")
        synchronized(state) { route.handle(call, ids) }
    } catch (error: StubHttpError) {
        ok(json("error" to error.message), error.status)
    } catch (error: RuntimeException) {
        // Unparseable values in a request (ids, instants, numbers, JSON types) are the client's fault.
        ok(json("error" to error.toString()), 400)
    }

    private fun respond(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    // ---- routes -----------------------------------------------------------------------------

    private val routes = listOf(
        Route("POST", "/api/auth/login", auth = false) { call, _ -> login(call) },
        Route("POST", "/api/auth/logout", auth = false) { call, _ ->
            call.cookies[SESSION]?.let(sessions::remove)
            ok(json("success" to true), 200, "Set-Cookie" to "$SESSION=; Path=/; Max-Age=0; HttpOnly")
        },
        Route("GET", "/api/client/context", auth = true) { _, _ -> ok(json("authenticated" to true, "client" to state.client)) },
        Route("GET", "/api/client/beacons/overview", auth = true) { _, _ -> ok(state.overview()) },
        Route("GET", "/api/client/beacons", auth = true) { call, _ ->
            if (call.query["resource"] != "groups") fail(400, "Ressource inconnue")
            ok(state.beaconGroups())
        },
        Route("GET", "/api/client/beacons/{id}", auth = true) { _, ids -> ok(json("beacon" to state.beaconDetails(beacon(ids[0])))) },
        Route("PATCH", "/api/client/beacons/{id}", auth = true) { call, ids -> renameBeacon(call.json(), beacon(ids[0])) },
        Route("GET", "/api/client/dashboard/layout", auth = true) { _, _ -> ok(state.layout) },
        Route("GET", "/api/client/dashboard/geofences", auth = true) { _, _ -> ok(state.geofenceMetrics()) },
        Route("GET", "/api/gateways", auth = true) { _, _ -> ok(json("gateways" to state.gateways.map(state::gatewayJson))) },
        Route("GET", "/api/gateways/{id}", auth = true) { _, ids -> ok(json("gateway" to state.gatewayJson(gateway(ids[0])))) },
        Route("PATCH", "/api/gateways/{id}", auth = true) { call, ids -> renameGateway(call.json(), gateway(ids[0])) },
        Route("GET", "/api/client/sites", auth = true) { _, _ ->
            ok(json("generatedAt" to Instant.now(), "dataCompleteness" to "COMPLETE", "sites" to state.sites.map(state::siteJson)))
        },
        Route("GET", "/api/client/sites/{id}", auth = true) { call, ids -> inventory(call, ids[0]) },
        Route("GET", "/api/client/geofences", auth = true) { _, _ -> ok(json("geofences" to state.sites.mapNotNull { it.zone })) },
        Route("GET", "/api/client/materials", auth = true) { call, _ -> materials(call) },
        Route("POST", "/api/client/materials", auth = true) { call, _ ->
            if (!state.canManage) fail(403, "Gestion non autorisée")
            ok(json("material" to state.materialJson(state.saveMaterial(call.json()))), 201)
        },
        Route("GET", "/api/client/materials/{id}", auth = true) { call, ids ->
            val material = material(ids[0])
            if (call.query["resource"] == "history") {
                ok(json("history" to material.associations.reversed().map(state::associationJson)))
            } else {
                ok(json("material" to state.materialJson(material), "canManage" to state.canManage))
            }
        },
        Route("PATCH", "/api/client/materials/{id}", auth = true) { call, ids ->
            if (!state.canManage) fail(403, "Gestion non autorisée")
            ok(json("material" to state.materialJson(state.saveMaterial(call.json(), material(ids[0]).id)), "canManage" to true))
        },
        Route("GET", "/api/client/materials/{id}/photo", auth = true) { _, ids -> photo(material(ids[0])) },
        Route("POST", "/api/client/mobile-gateway", auth = true) { call, _ -> mobileGateway(call.json()) },
        Route("POST", "/api/client/mobile-gateway/guest", auth = false) { call, _ -> guestRelay(call) },
        Route("POST", "/ingest", auth = false) { call, _ ->
            batches += call.json()
            ok(json("status" to "stored"))
        },
    )

    private fun beacon(id: String) = state.beacon(id.lowercase()) ?: fail(404, "Balise inconnue")
    private fun gateway(id: String) = state.gateway(id.lowercase()) ?: fail(404, "Passerelle inconnue")
    private fun material(id: String) = state.material(id.lowercase()) ?: fail(404, "Matériel inconnu")

    private fun login(call: Call): Reply {
        val body = call.json()
        if (!body.text("email").equals(state.login.text("email"), ignoreCase = true) || body.text("password") != state.login.text("password")) {
            fail(401, "Identifiants invalides")
        }
        val session = token().also { sessions += it }
        return ok(json("success" to true), 200, "Set-Cookie" to "$SESSION=$session; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax")
    }

    private fun renameBeacon(body: JsonObject, beacon: StubBeacon): Reply {
        if (body.text("brand") != beacon.brand) fail(409, "Balise modifiée entre-temps")
        beacon.name = body.text("displayName")?.trim()?.takeIf { it.length in 1..120 } ?: fail(400, "Nom invalide")
        return ok(json("beacon" to state.beaconDetails(beacon)))
    }

    private fun renameGateway(body: JsonObject, gateway: JsonObject): Reply {
        if (!state.canManage) fail(403, "Gestion non autorisée")
        val name = body.text("name")?.trim()?.takeIf { it.length in 1..120 } ?: fail(400, "Nom invalide")
        gateway.addProperty("name", name)
        return ok(json("gateway" to state.gatewayJson(gateway)))
    }

    private fun inventory(call: Call, id: String): Reply {
        val site = state.site(id.lowercase()) ?: fail(404, "Site inconnu")
        if (call.query["resource"] != "inventory") return ok(json("site" to state.siteJson(site)))
        return ok(
            json(
                "site" to state.siteJson(site), "generatedAt" to Instant.now(), "dataCompleteness" to "COMPLETE",
                "rows" to state.inventoryRows(site),
            ),
        )
    }

    private fun materials(call: Call): Reply {
        when (call.query["resource"]) {
            "registry" -> return ok(json("materials" to state.materials.map(state::materialJson)))
            "form-options" -> return ok(
                json(
                    "sites" to state.sites.map { json("siteId" to it.id, "name" to it.name, "hardwareId" to null) },
                    "beacons" to state.freeBeacons().map { json("beaconId" to it.id, "displayName" to it.name, "hardwareId" to state.hardwareId(it)) },
                ),
            )
            null -> Unit
            else -> fail(400, "Ressource inconnue")
        }
        val q = call.query["q"].orEmpty().trim().lowercase()
        val category = call.query["category"] ?: "ALL"
        val association = call.query["association"] ?: "ALL"
        val page = call.query["page"]?.toInt() ?: 1
        val pageSize = call.query["pageSize"]?.toInt() ?: 20
        if (page < 1 || pageSize !in listOf(20, 50, 100)) fail(400, "Pagination invalide")
        val filtered = state.materials.filter { material ->
            (q.isEmpty() || listOfNotNull(material.name, material.reference, material.current?.let { state.beacon(it.beaconId)?.name })
                .any { it.lowercase().contains(q) } || material.publicId.toString() == q) &&
                (category == "ALL" || material.category == category) &&
                when (association) {
                    "ALL" -> true
                    "WITH_BEACON" -> material.current != null
                    "WITHOUT_BEACON" -> material.current == null
                    else -> fail(400, "Filtre invalide")
                }
        }
        val byName = compareBy<StubMaterial, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
        val sorted = when (call.query["sort"] ?: "NAME_ASC") {
            "NAME_ASC" -> filtered.sortedWith(byName)
            "NAME_DESC" -> filtered.sortedWith(byName.reversed())
            "UPDATED_DESC" -> filtered.sortedByDescending { it.updatedAt }
            else -> fail(400, "Tri invalide")
        }
        val withBeacon = state.materials.count { it.current != null }
        return ok(
            json(
                "pagination" to json("page" to page, "pageSize" to pageSize, "total" to sorted.size),
                "summary" to json("total" to state.materials.size, "withBeacon" to withBeacon, "withoutBeacon" to state.materials.size - withBeacon),
                "materials" to sorted.drop((page - 1) * pageSize).take(pageSize).map(state::materialJson),
                "canManage" to state.canManage,
            ),
        )
    }

    /** A 16×16 PNG whose colour follows the material id and photo version. */
    private fun photo(material: StubMaterial): Reply {
        val version = material.photo ?: fail(404, "Pas de photo")
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val colour = (material.id + version).hashCode() and 0xFFFFFF
        (0 until 16).forEach { x -> (0 until 16).forEach { y -> image.setRGB(x, y, if ((x / 4 + y / 4) % 2 == 0) colour else 0xFFFFFF) } }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Reply(200, bytes, "image/png")
    }

    // ---- mobile gateways --------------------------------------------------------------------

    private fun mobileGateway(body: JsonObject): Reply {
        if (body.text("clientId") != state.client.text("id")) fail(403, "Client différent")
        val installation = UUID.fromString(body.text("installationId") ?: fail(400, "installationId manquant")).toString()
        val current = state.mobile
        return when (body.text("action")) {
            "enroll" -> when {
                current == null -> ready((installation to UUID.randomUUID().toString()).also { state.mobile = it })
                current.first == installation -> ready(current)
                else -> ok(json("status" to "replacement_required"))
            }
            "replace" -> ready((installation to UUID.randomUUID().toString()).also { state.mobile = it })
            "detect" -> {
                if (current != (installation to body.text("gatewayId"))) return ok(json("status" to "replacement_required"))
                val observations = body.getAsJsonArray("observations") ?: fail(400, "observations manquantes")
                if (observations.size() > 100) fail(400, "Lot trop grand")
                val location = body["location"]?.takeIf { it.isJsonObject }?.asJsonObject
                ok(json("status" to "accepted", "positioned" to state.observe("account", "Passerelle mobile", observations, location)))
            }
            else -> fail(400, "Action inconnue")
        }
    }

    private fun ready(mobile: Pair<String, String>) = ok(json("status" to "ready", "gatewayId" to mobile.second))

    private fun guestRelay(call: Call): Reply {
        val body = call.json()
        return when (body.text("action")) {
            "challenge" -> ok(json("challenge" to token().also { challenges += it }))
            "enroll" -> {
                val challenge = body.text("challenge")?.takeIf { challenges.remove(it) } ?: fail(400, "Défi inconnu")
                val factory = CertificateFactory.getInstance("X.509")
                val chain = body.getAsJsonArray("certificateChain").map {
                    factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it.asString))) as X509Certificate
                }
                val leaf = chain.firstOrNull() ?: fail(400, "Chaîne vide")
                leaf.verify(chain.getOrElse(1) { leaf }.publicKey)
                val extension = leaf.getExtensionValue(ATTESTATION_OID) ?: fail(400, "Attestation absente")
                val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).octets)
                val attested = ASN1OctetString.getInstance(description.getObjectAt(4)).octets
                if (!attested.contentEquals(MessageDigest.getInstance("SHA-256").digest(challenge.toByteArray()))) {
                    fail(400, "Défi non attesté")
                }
                ok(json("token" to token().also { relayTokens[it] = leaf.publicKey }))
            }
            "detect" -> {
                val token = call.header("Authorization")?.removePrefix("Bearer ") ?: fail(401, "Jeton absent")
                val key = relayTokens[token] ?: fail(401, "Jeton inconnu")
                val proof = runCatching { Base64.getUrlDecoder().decode(call.header("X-GeoBeacons-Device-Proof")) }.getOrNull()
                val verified = proof != null && Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update("GB-ANDROID-BATCH-1\n$token\n".toByteArray() + call.raw)
                    runCatching { verify(proof) }.getOrDefault(false)
                }
                if (!verified) fail(401, "Preuve invalide")
                val observations = body.getAsJsonArray("observations") ?: fail(400, "observations manquantes")
                val location = body["location"]?.takeIf { it.isJsonObject }?.asJsonObject
                state.observe("guest", "Relais mobile", observations, location)
                ok(json("status" to "accepted"))
            }
            else -> fail(400, "Action inconnue")
        }
    }

    companion object {
        const val SESSION = "geobeacons_session"
        /** Android key attestation extension (KeyDescription); field 4 is the attestation challenge. */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

        fun defaultSeed(): String =
            checkNotNull(ServiceStub::class.java.getResourceAsStream("/seed.json")) { "seed.json missing from class path" }
                .use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
