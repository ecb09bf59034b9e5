/*
 * Maps a tile URL to the web response that serves it.
 */
package com.garrolio.app.ui.beacons

import android.webkit.WebResourceResponse
import okhttp3.HttpUrl

/** Resolver de baldosas. */
internal fun interface MapTileLoader {
    fun load(url: HttpUrl): WebResourceResponse
}
