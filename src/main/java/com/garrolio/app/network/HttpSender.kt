/*
 * Posts a JSON payload to a caller-given URL and turns every outcome into an HttpSendResult
 * instead of throwing. Blank or malformed URLs fail without retry, network errors always retry,
 * and HTTP errors retry only for statuses a later attempt might change.
 */
package com.garrolio.app.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpSender {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun sendJson(url: String, jsonPayload: String): HttpSendResult = withContext(Dispatchers.IO) {
        // Checked before building the request so a blank setting gives a clear message.
        if (url.isBlank()) {
            return@withContext HttpSendResult.Failure("URL HTTP vide", retryable = false)
        }

        val requestBody = jsonPayload.toRequestBody(jsonMediaType)

        // Request.Builder.url throws IllegalArgumentException for a malformed URL, which no retry
        // would fix.
        val request = try {
            Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Content-Type", "application/json")
                .build()
        } catch (e: IllegalArgumentException) {
            return@withContext HttpSendResult.Failure(
                e.message ?: "URL HTTP invalide",
                retryable = false
            )
        }

        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    HttpSendResult.Success(response.code)
                } else {
                    // 401, 403, 408, 429 and any 5xx are retryable; other codes such as 400 or 404
                    // are final.
                    HttpSendResult.Failure(
                        message = "HTTP ${response.code}",
                        retryable = response.code == 401 ||
                            response.code == 403 ||
                            response.code == 408 ||
                            response.code == 429 ||
                            response.code >= 500,
                        statusCode = response.code
                    )
                }
            }
        } catch (e: IOException) {
            // Timeouts and connection failures land here and are always retryable.
            HttpSendResult.Failure(e.message ?: "Erreur réseau", retryable = true)
        }
    }
}
