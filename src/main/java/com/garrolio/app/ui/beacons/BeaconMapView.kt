/*
 * Hosts a locked-down WebView that shows beacon and marker positions on a map page served from
 * bundled assets, and passes taps on that page back to Kotlin callbacks. Kotlin pushes state into
 * the page by calling window.GeoBeaconsMap functions. render or renderMarkers stores markers, zone
 * and focus, and sendData sends them as one JSON payload once the page has finished loading. The
 * page reports a selection by navigating, and shouldOverrideUrlLoading cancels that navigation and
 * turns it into a callback. After dispose, sendData and the JavaScript calls do nothing.
 */
package com.garrolio.app.ui.beacons

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.garrolio.app.beacons.BeaconMapPolicy
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.GeoMapMarker
import com.garrolio.app.beacons.GeoMapZone
import com.garrolio.app.beacons.MapCoordinate
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.ByteArrayInputStream

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class BeaconMapView internal constructor(
    context: Context,
    private val tiles: MapTileLoader
) : FrameLayout(context) {
    /**
     * Uses the tile loader from PublicMapTiles when the caller supplies none.
     */
    constructor(context: Context) : this(context, PublicMapTiles.loader(context))

    internal val web = WebView(context)
    private var beacons = emptyList<ClientBeacon>()
    private var markers = emptyList<GeoMapMarker>()
    private var zone: GeoMapZone? = null
    private var focus: String? = null
    /**
     * Set by fit or by a change in markers, and cleared after each payload is sent, so the map
     * refits once per change and not on every update.
     */
    private var recenter = true
    /**
     * Set only by onPageFinished for the index page; until then every push to the page is skipped
     * and only the stored state is kept.
     */
    private var loaded = false
    private var disposed = false
    private var previewMode = false
    private var selectionInset = 0
    private var nativeSelection = false
    var onBeaconSelected: (ClientBeacon) -> Unit = {}
    var onMarkerSelected: (String) -> Unit = {}
    var onGroupSelected: (List<ClientBeacon>) -> Unit = {}

    init {
        addView(
            web,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = false
            databaseEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            setJavaScriptCanOpenWindowsAutomatically(false)
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // A URL that okhttp cannot parse gets the empty 403 rather than reaching the
                // network.
                val url = request.url.toString().toHttpUrlOrNull() ?: return blocked()
                val asset = BeaconMapPolicy.asset(url)
                if (request.method != "GET") return blocked()
                if (asset != null) {
                    // A known asset is served from the app's map/ asset folder with the CSP
                    // header, and its MIME type is taken from the file extension.
                    return WebResourceResponse(
                        when {
                            asset.endsWith(".js") -> "application/javascript"
                            asset.endsWith(".css") -> "text/css"
                            else -> "text/html"
                        },
                        "UTF-8",
                        200,
                        "OK",
                        mapOf("Content-Security-Policy" to CSP),
                        context.assets.open("map/$asset")
                    )
                }
                // Apart from assets, only URLs that BeaconMapPolicy accepts as tiles are loaded,
                // through the tile loader; all other requests are refused.
                return if (BeaconMapPolicy.tile(url)) tiles.load(url) else blocked()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Navigation in subframes is always cancelled.
                if (!request.isForMainFrame) return true
                val url = request.url.toString().toHttpUrlOrNull() ?: return true
                // A group link counts as a selection only when every id in it is a known beacon.
                val effectiveUrl = if (
                    nativeSelection &&
                    url.queryParameterNames == setOf("group")
                ) {
                    val groupIds = url.queryParameter("group")?.split(",")
                    if (
                        groupIds != null &&
                        groupIds.all { id -> beacons.any { it.id == id } }
                    ) {
                        // Removing the group query lets BeaconMapPolicy.selection judge the URL
                        // the same way it judges a single selection; an unknown id keeps the query
                        // and leaves the decision to the policy.
                        url.newBuilder().query(null).build()
                    } else {
                        url
                    }
                } else {
                    url
                }
                BeaconMapPolicy.selection(effectiveUrl)?.let { selectedId ->
                    val groupIds = url.queryParameter("group")
                        ?.split(",")
                        ?.toSet()
                        .orEmpty()
                    // The group ids come from the original url, so with a group of a and b that
                    // are both known beacons, both are passed to onGroupSelected.
                    val group = beacons.filter { it.id in groupIds }
                    if (group.size > 1) onGroupSelected(group)
                    else beacons.firstOrNull { it.id == selectedId }?.let(onBeaconSelected)
                    // After renderMarkers the beacon list is empty, so only this marker callback
                    // can fire.
                    if (markers.any { it.id == selectedId }) onMarkerSelected(selectedId)
                }
                if (request.hasGesture() && url.toString() == "https://www.openstreetmap.org/copyright") {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                        )
                    }
                }
                // Returning true cancels every navigation, so the map page itself is never
                // replaced.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Other finished loads, such as the about:blank page loaded by dispose, do not
                // mark the view loaded.
                if (url == "${BeaconMapPolicy.ORIGIN}/map/index.html" && !disposed) {
                    loaded = true
                    sendData()
                }
            }
        }
        web.loadUrl("${BeaconMapPolicy.ORIGIN}/map/index.html")
    }

    /**
     * Beacons without a last known position are not drawn but stay in the beacon list, so they can
     * still be found when the page selects them.
     */
    fun render(items: List<ClientBeacon>, focusId: String? = null, fit: Boolean = false) {
        beacons = items
        updateMarkers(
            items.mapNotNull { beacon ->
                beacon.lastKnownPosition?.let { position ->
                    GeoMapMarker(
                        id = beacon.id,
                        name = beacon.name,
                        position = MapCoordinate(position.latitude, position.longitude),
                        date = ClientBeaconPresentation.date(position.detectedAt),
                        source = position.sourceLabel,
                        freshness = beacon.locationFreshness.name
                    )
                }
            },
            zone = null,
            focus = focusId,
            fit = fit
        )
    }

    fun renderMarkers(
        items: List<GeoMapMarker>,
        zone: GeoMapZone? = null,
        fit: Boolean = false
    ) {
        beacons = emptyList()
        updateMarkers(items, zone, null, fit)
    }

    private fun updateMarkers(
        items: List<GeoMapMarker>,
        zone: GeoMapZone?,
        focus: String?,
        fit: Boolean
    ) {
        val sanitized = items.filter { it.position.valid() }
        // Only ids, positions and the zone are compared, so a change in name, date or freshness
        // updates the markers without refitting the map.
        val markersChanged =
            markers.map { it.id to it.position } != sanitized.map { it.id to it.position } ||
                this.zone != zone
        markers = sanitized
        this.zone = zone
        // A null focus keeps any focus that is still waiting to be sent instead of clearing it.
        focus?.let { this.focus = it }
        // The flag is sticky: if the page has not loaded yet, it stays true until the first
        // payload is sent.
        recenter = recenter || fit || markersChanged
        sendData()
    }

    fun setActive(active: Boolean) {
        if (active) web.onResume() else web.onPause()
    }

    fun useNativeSelection(value: Boolean = true) {
        nativeSelection = value
        sendData()
    }

    fun setPreviewMode(value: Boolean) {
        previewMode = value
        sendData()
    }

    fun keepSelectionAbove(bottomPixels: Int) {
        // Converts pixels to CSS pixels; for example 300 px at density 2.0 gives 150, and negative
        // input becomes 0. The value is stored so that later payloads carry it too.
        selectionInset = (bottomPixels.coerceAtLeast(0) / resources.displayMetrics.density).toInt()
        if (loaded && !disposed) {
            web.evaluateJavascript(
                "window.GeoBeaconsMap.keepSelectionAbove($selectionInset)",
                null
            )
        }
    }

    fun zoomGroup(ids: List<String>) {
        if (loaded && !disposed) {
            // Unlike the stored state, a zoom requested before the page has loaded is dropped, not
            // queued.
            web.evaluateJavascript(
                "window.GeoBeaconsMap.zoomGroup(${Gson().toJson(ids)})",
                null
            )
        }
    }

    private fun sendData() {
        if (!loaded || disposed) return
        val payload = JsonObject().apply {
            add(
                "points",
                JsonArray().apply {
                    markers.forEach { point ->
                        add(
                            JsonObject().apply {
                                addProperty("id", point.id)
                                addProperty("name", point.name)
                                addProperty("lat", point.position.latitude)
                                addProperty("lon", point.position.longitude)
                                addProperty("date", point.date)
                                addProperty("source", point.source)
                                addProperty("freshness", point.freshness)
                            }
                        )
                    }
                }
            )
            // A null focus or zone is sent as JSON null.
            addProperty("focus", focus)
            addProperty("fit", recenter)
            addProperty("nativeSelection", nativeSelection)
            addProperty("preview", previewMode)
            addProperty("selectionInset", selectionInset)
            add("zone", Gson().toJsonTree(zone))
        }
        web.evaluateJavascript("window.GeoBeaconsMap.setData($payload)", null)
        // focus and fit are one-time instructions, so they are reset once they have been sent.
        focus = null
        recenter = false
    }

    fun dispose() {
        // Safe to call more than once. Dropping the callbacks and the data lets late events from
        // the WebView reach nothing.
        if (disposed) return
        disposed = true
        beacons = emptyList()
        markers = emptyList()
        zone = null
        onBeaconSelected = {}
        onMarkerSelected = {}
        onGroupSelected = {}
        // The WebView is stopped, blanked and detached before destroy, and after that the view
        // must not be used.
        web.stopLoading()
        web.loadUrl("about:blank")
        removeView(web)
        web.destroy()
    }

    companion object {
        /**
         * Sent only with bundled asset responses. It allows scripts only from the asset origin,
         * images only from the OpenStreetMap tile server or data URLs, and no fetch or form
         * requests.
         */
        private const val CSP =
            "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src https://tile.openstreetmap.org data:; connect-src 'none'; base-uri 'none'; form-action 'none'"

        /**
         * An empty 403 response used for every refused request.
         */
        internal fun blocked() = WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
    }
}
