/*
 * Decides which URLs the beacon map may load: bundled map assets, standard tile images and
 * selection links carrying a beacon UUID. Every check requires https on port 443 to one exact
 * host, with no user info and no query string.
 */
package com.garrolio.app.beacons

import okhttp3.HttpUrl
import java.util.UUID

object BeaconMapPolicy {
    const val ORIGIN = "https://appassets.androidplatform.net"
    val assets = setOf("index.html", "map.js", "map.css", "leaflet.js", "leaflet.css")

    fun asset(url: HttpUrl): String? {
        if (
            url.scheme != "https" ||
            url.host != "appassets.androidplatform.net" ||
            url.port != 443 ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty() ||
            url.query != null
        ) return null
        // When the prefix is absent, removePrefix returns the whole path and the equality check
        // fails, so only exact names listed in assets pass.
        val name = url.encodedPath.removePrefix("/map/")
        return name.takeIf { url.encodedPath == "/map/$it" && it in assets }
    }

    fun tile(url: HttpUrl): Boolean {
        if (
            url.scheme != "https" ||
            url.host != "tile.openstreetmap.org" ||
            url.port != 443 ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty() ||
            url.query != null
        ) return false
        val match = Regex("""^/(\d{1,2})/(\d+)/(\d+)\.png$""").matchEntire(url.encodedPath) ?: return false
        val zoom = match.groupValues[1].toIntOrNull() ?: return false
        if (zoom !in 0..19) return false
        // Each axis spans 2^zoom tiles, so zoom 3 allows x and y from 0 to 7.
        val maximum = 1L shl zoom
        // A number too long for Long gives null from toLongOrNull, and the URL is rejected.
        val x = match.groupValues[2].toLongOrNull() ?: return false
        val y = match.groupValues[3].toLongOrNull() ?: return false
        return x in 0 until maximum && y in 0 until maximum
    }

    fun selection(url: HttpUrl): String? {
        if (
            url.scheme != "https" ||
            url.host != "appassets.androidplatform.net" ||
            url.port != 443 ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty() ||
            url.query != null
        ) return null
        val id = url.encodedPath.removePrefix("/selected/")
        // The round trip accepts only the canonical lowercase form, so an uppercase UUID is
        // rejected.
        return id.takeIf {
            url.encodedPath == "/selected/$it" &&
                runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)
        }
    }
}
