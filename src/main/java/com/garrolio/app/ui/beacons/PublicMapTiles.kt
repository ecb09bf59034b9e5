/*
 * Serves map tiles through one shared OkHttp client with a 32 MiB disk cache in the app cache's
 * map_tiles folder and no cookies. The client is built lazily on the first loader call and reused
 * by every later loader. Each loader first checks the URL with BeaconMapPolicy, then fetches it
 * and returns either the PNG body stream or the blocked response.
 */
package com.garrolio.app.ui.beacons

import android.content.Context
import android.webkit.WebResourceResponse
import com.garrolio.app.beacons.BeaconMapPolicy
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

/** Caché HTTP pública para baldosas de mapa. */
internal object PublicMapTiles {
    @Volatile private var client: OkHttpClient? = null

    fun loader(context: Context): MapTileLoader {
        val httpClient = client ?: synchronized(this) {
            client ?: OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .cache(
                    Cache(
                        File(context.applicationContext.cacheDir, "map_tiles"),
                        32L * 1024L * 1024L,
                    ),
                )
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
                .also { client = it }
        }
        return MapTileLoader { url ->
            if (!BeaconMapPolicy.tile(url)) return@MapTileLoader BeaconMapView.blocked()
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "MapClient-Android/0.4.0 (+https://mapclient.example)")
                    .header("Accept", "image/png")
                    .build()
                val response = httpClient.newCall(request).execute()
                val body = response.body
                // Redirects are not followed, so a 3xx reply fails isSuccessful and is blocked. A
                // success without an image/png Content-Type is closed before blocking.
                if (!response.isSuccessful ||
                    body == null ||
                    response.header("Content-Type")?.startsWith("image/png") != true
                ) {
                    response.close()
                    BeaconMapView.blocked()
                } else {
                    // The response stays open so the consumer of the returned stream can read the
                    // body.
                    WebResourceResponse("image/png", null, body.byteStream())
                }
            } catch (_: Exception) {
                // Policy, network and timeout failures all become the blocked response, so nothing
                // is thrown to the caller.
                BeaconMapView.blocked()
            }
        }
    }
}
