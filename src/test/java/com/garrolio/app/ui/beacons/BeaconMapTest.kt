/*
 * Checks the beacon map from two sides. BeaconMapTest opens the Beacons tab signed in, switches to
 * the map, and drives the WebViewClient as the WebView would. It covers asset requests, the page
 * load, marker and group taps, and an outside link, building each WebResourceRequest with Request.
 * BeaconMapPolicyTest calls BeaconMapPolicy directly to pin down which selection URLs and
 * OpenStreetMap tile URLs it accepts. ORIGIN is the https origin the map page loads from.
 */
package com.garrolio.app.ui.beacons

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.garrolio.app.R
import com.garrolio.app.account.FreshApp
import com.garrolio.app.beacons.BeaconMapPolicy
import com.garrolio.app.ui.MainScreen
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal const val ORIGIN = "https://appassets.androidplatform.net"
/**
 * Beacon ids whose panels show Perceuse 12 and Remorque 3.
 */
private const val DRILL = "b1e0c0de-0000-4000-8000-000000000001"
private const val TRAILER = "b1e0c0de-0000-4000-8000-000000000002"

/** A request as the WebView hands it to its client. */
internal class Request(url: String, private val verb: String = "GET", private val main: Boolean = true) : WebResourceRequest {
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = verb
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class BeaconMapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun beaconsTabMapServesItsPageAndTurnsTapsIntoPanels() {
        val service = FreshApp.start(app)
        try {
            FreshApp.signIn(app)
            val screen = MainScreen.open()
            screen.click(R.id.nav_beacons)
            screen.click(R.id.beaconModeMap)
            // Waiting for this text makes sure the map has its data before the WebView is read.
            screen.await("3 sur la carte · 1 sans position\nDernières positions connues")
            // The container's first child is the BeaconMapView, whose first child is the WebView.
            val web = (screen.activity.findViewById<ViewGroup>(R.id.beaconMapContainer).getChildAt(0) as BeaconMapView).getChildAt(0) as WebView
            val shadow = shadowOf(web)
            val client = shadow.webViewClient
            assertEquals("$ORIGIN/map/index.html", shadow.lastLoadedUrl)
            // The page and Leaflet come from the APK with the CSP; anything else gets the empty 403.
            for (name in listOf("index.html", "leaflet.js")) {
                val response = client.shouldInterceptRequest(web, Request("$ORIGIN/map/$name"))!!
                assertEquals(200, response.statusCode)
                assertTrue(response.responseHeaders["Content-Security-Policy"]!!.startsWith("default-src 'none'; script-src 'self';"))
                // The body must be the APK asset's bytes, unchanged.
                assertArrayEquals(app.assets.open("map/$name").readBytes(), response.data.readBytes())
            }
            // Three requests are refused: the page with POST, a path outside /map/ on the origin,
            // and the map path on another host. Each URL serves as its assertion message.
            listOf(Request("$ORIGIN/map/index.html", "POST"), Request("$ORIGIN/other.js"), Request("https://example.org/map/map.js"))
                .forEach { assertEquals(it.url.toString(), 403, client.shouldInterceptRequest(web, it)!!.statusCode) }
            // Once the page has loaded it gets the located beacons, with selections made natively.
            client.onPageFinished(web, "$ORIGIN/map/index.html")
            // The data arrives as one evaluated call, and stripping the setData( wrapper leaves
            // the JSON object.
            val payload = JsonParser.parseString(shadow.lastEvaluatedJavascript.removePrefix("window.GeoBeaconsMap.setData(").removeSuffix(")")).asJsonObject
            // Points come in order for ids 1, 2 and 3, and the beacon without a position is
            // absent.
            assertEquals(listOf(DRILL, TRAILER, "b1e0c0de-0000-4000-8000-000000000003"), payload["points"].asJsonArray.map { it.asJsonObject["id"].asString })
            assertTrue(payload["nativeSelection"].asBoolean)
            // A tap on a marker navigates; the navigation is cancelled and opens that beacon's preview.
            assertTrue(client.shouldOverrideUrlLoading(web, Request("$ORIGIN/selected/$DRILL")))
            screen.await("Perceuse 12", "Beacon · ID 42")
            // A tapped group of markers opens the group's panel.
            assertTrue(client.shouldOverrideUrlLoading(web, Request("$ORIGIN/selected/$DRILL?group=$DRILL,$TRAILER")))
            screen.await("2 beacons regroupés", "Perceuse 12", "Remorque 3")
            // The map's attribution link opens in the browser.
            assertTrue(client.shouldOverrideUrlLoading(web, Request("https://www.openstreetmap.org/copyright")))
            // The link leaves the app as an ACTION_VIEW intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(screen.activity).nextStartedActivity.action)
        } finally {
            // Runs in finally, so the ServiceStub is handed back even when an assertion fails.
            FreshApp.finish(service)
        }
    }
}

class BeaconMapPolicyTest {
    @Test
    fun onlyCanonicalSelectionsAndTilesInRangeAreAccepted() {
        // Builds the URL on ORIGIN and returns the selected id, or null when the URL is refused.
        fun selection(path: String) = BeaconMapPolicy.selection("$ORIGIN$path".toHttpUrl())
        assertEquals(DRILL, selection("/selected/$DRILL"))
        // Only the exact lower-case id directly under /selected/ is returned. Upper case,
        // shortened id groups, an extra segment, a query or another prefix all give null.
        listOf("/selected/${DRILL.uppercase()}", "/selected/b1e0c0de-0-4000-8000-1", "/selected/$DRILL/x", "/selected/$DRILL?x=1", "/other/$DRILL")
            .forEach { assertNull(it, selection(it)) }
        // The same host with a port is refused as well.
        assertNull(BeaconMapPolicy.selection("https://appassets.androidplatform.net:8443/selected/$DRILL".toHttpUrl()))
        fun tile(url: String) = BeaconMapPolicy.tile(url.toHttpUrl())
        // At zoom z, x and y run from 0 to 2^z - 1, so zoom 3 allows up to 7 and zoom 19 up to
        // 524287.
        listOf("/0/0/0.png", "/3/7/7.png", "/19/524287/0.png").forEach { assertTrue(it, tile("https://tile.openstreetmap.org$it")) }
        // Refused cases are x or y at 8 for zoom 3, zoom 20, a query, a jpg, an overlong x, a
        // subdomain, another port, plain http and credentials in the URL.
        listOf(
            "https://tile.openstreetmap.org/3/8/0.png", "https://tile.openstreetmap.org/3/0/8.png", "https://tile.openstreetmap.org/20/0/0.png",
            "https://tile.openstreetmap.org/1/0/0.png?x=1", "https://tile.openstreetmap.org/1/0/0.jpg", "https://tile.openstreetmap.org/1/99999999999999999999/0.png",
            "https://a.tile.openstreetmap.org/1/0/0.png", "https://tile.openstreetmap.org:444/1/0/0.png", "http://tile.openstreetmap.org/1/0/0.png",
            "https://u:p@tile.openstreetmap.org/1/0/0.png",
        ).forEach { assertFalse(it, tile(it)) }
    }
}
