/*
 * Sends a JSON body to a fixed relay endpoint without an account, authenticating with a token plus
 * a per-request ECDSA signature from an Android Keystore key. When no usable token exists, send
 * fetches a challenge, generates a key attested against it and enrolls the certificate chain to
 * get a token. It then signs and posts the body through call, which bounds the response size.
 * Token, expiry and key alias are shared state, so all of this runs under one mutex.
 */
package com.garrolio.app.network

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.garrolio.app.util.PrefsManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object GuestMobileRelay {
    const val OUTBOX_MARKER = "geobeacons-anonymous-relay"
    private var origin = "https://app.relay-gateway.example"
    private val endpoint get() = "$origin/api/client/mobile-gateway/guest"
    private const val KEY_ALIAS = "geobeacons-network-relay"
    /**
     * Token validity in milliseconds: 23 × 60 × 60 × 1000 = 82,800,000, stored as an absolute
     * expiry after each enrollment.
     */
    private const val TOKEN_LIFETIME_MILLIS = 23L * 60L * 60L * 1000L
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Keeps two callers from enrolling at once or deleting the key another is signing with.
     */
    private val lock = Mutex()
    /**
     * With redirects off, requests and their headers only go to the configured endpoint; each
     * whole call is capped at 20 seconds.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * HTTP, keystore and I/O errors become results, while any other exception is rethrown.
     * HttpStatusException is matched before IOException because it extends it; 401, 408, 429 and
     * 5xx count as retryable.
     */
    suspend fun send(context: Context, body: String): HttpSendResult = withContext(Dispatchers.IO) {
        runCatching {
            lock.withLock {
                origin = PrefsManager(context).relayBaseUrl
                val prefs = context.getSharedPreferences("guest_mobile_relay", Context.MODE_PRIVATE)
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

                var token = prefs.getString("token", null)
                // A missing expiry reads as 0, so the first run always counts as expired.
                val expired = System.currentTimeMillis() >= prefs.getLong("expires_at", 0L)
                val missingKey = !keyStore.containsAlias(KEY_ALIAS)

                // A stored token is useless without its key, so a lost key forces full
                // re-enrollment.
                if (token == null || expired || missingKey) {
                    val challenge = call(JsonObject().apply {
                        addProperty("action", "challenge")
                    }.toString()).get("challenge")?.asString
                        ?: throw IOException("Challenge indisponible")

                    // Clears the old entry so the new pair and its certificate chain replace it
                    // under the same alias.
                    if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)

                    // New signing key whose attestation is bound to the server challenge
                    val spec = KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_SIGN
                    ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(
                            MessageDigest.getInstance("SHA-256").digest(challenge.toByteArray())
                        )
                        .build()
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                        .apply { initialize(spec); generateKeyPair() }

                    val chain = keyStore.getCertificateChain(KEY_ALIAS)
                        ?: throw GeneralSecurityException("Attestation indisponible")
                    token = call(JsonObject().apply {
                        addProperty("action", "enroll")
                        addProperty("challenge", challenge)
                        add("certificateChain", JsonArray().apply {
                            chain.forEach { add(Base64.encodeToString(it.encoded, Base64.NO_WRAP)) }
                        })
                    }.toString()).get("token")?.asString ?: throw IOException("Relais indisponible")
                    // apply updates the in-memory preferences at once, so the next send under the
                    // lock sees the new token.
                    prefs.edit()
                        .putString("token", token)
                        .putLong("expires_at", System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS)
                        .apply()
                }

                // Signed bytes are a fixed first line, the token and the body joined by newlines,
                // binding the signature to both token and body.
                val signed = "GB-ANDROID-BATCH-1\n$token\n$body".toByteArray()
                val signature = Signature.getInstance("SHA256withECDSA").run {
                    initSign(keyStore.getKey(KEY_ALIAS, null) as PrivateKey)
                    update(signed)
                    Base64.encodeToString(sign(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                }
                try {
                    val status = call(body, token, signature).get("status")?.asString
                    // Only a 2xx reply whose status is exactly accepted counts as success,
                    // reported as 200; anything else is a non-retryable rejection.
                    if (status == "accepted") HttpSendResult.Success(200)
                    else HttpSendResult.Failure("Lot de détections invalide", retryable = false)
                } catch (error: HttpStatusException) {
                    // A 401 drops the token and expiry so the next send re-enrolls; rethrowing
                    // lets the mapping below build the result.
                    if (error.code == 401)
                        prefs.edit().remove("token").remove("expires_at").apply()
                    throw error
                }
            }
        }.getOrElse { error ->
            when (error) {
                is HttpStatusException -> HttpSendResult.Failure(
                    "Relais sans compte HTTP ${error.code}",
                    error.code == 401 || error.code == 408 || error.code == 429 || error.code >= 500,
                    error.code
                )
                is GeneralSecurityException -> HttpSendResult.Failure("Attestation Android indisponible", retryable = false)
                is IOException -> HttpSendResult.Failure("Relais sans compte momentanément indisponible", retryable = true)
                else -> throw error
            }
        }
    }

    /**
     * Auth headers are added only when both token and proof are given, so the challenge and enroll
     * calls go unauthenticated.
     */
    private fun call(body: String, token: String? = null, proof: String? = null): JsonObject {
        val request = Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Origin", origin)
            .post(body.toRequestBody(mediaType))
        if (token != null && proof != null) {
            request.header("Authorization", "Bearer $token")
            request.header("X-GeoBeacons-Device-Proof", proof)
        }
        // Any non-2xx status becomes HttpStatusException carrying the code, before the body is read.
        http.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            val source = response.body?.source() ?: throw IOException("Réponse vide")
            // Responses larger than 4 KiB are rejected
            source.request(4097)
            // Buffering one byte past the limit reveals an oversize body: a 5,000-byte reply fills
            // 4,097 bytes and is refused, while exactly 4,096 passes.
            if (source.buffer.size > 4096) throw IOException("Réponse trop longue")
            return try {
                JsonParser.parseString(source.readUtf8()).asJsonObject
            } catch (e: RuntimeException) {
                // Malformed JSON or a non-object reply becomes an IOException, which send treats
                // as retryable.
                throw IOException("Réponse GeoBeacons invalide")
            }
        }
    }

    /**
     * Extends IOException but keeps the HTTP status, letting send choose retryability and clear
     * the token on 401.
     */
    private class HttpStatusException(val code: Int) : IOException()
}
