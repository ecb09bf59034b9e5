/*
 * Opens the punaauia site screen, taps its second inventory row and checks the beacon detail
 * screen that row starts. It then checks that a detail screen given an unknown beacon id closes
 * itself.
 */
package com.garrolio.app.ui.sites

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrolio.app.R
import com.garrolio.app.ui.beacons.BeaconDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun siteBeaconOpensItsDetail() {
        val site = Robolectric.buildActivity(
            SiteDetailActivity::class.java, Intent(app, SiteDetailActivity::class.java).putExtra(SiteDetailActivity.EXTRA_SITE_ID, "punaauia"),
        ).setup().get()
        // Second beacon observed on the site: the mobile compressor.
        site.findViewById<RecyclerView>(R.id.inventoryList).getChildAt(1).performClick()
        val opened = shadowOf(site).nextStartedActivity
        assertEquals(BeaconDetailActivity::class.java.name, opened.component?.className)
        assertEquals("compressor", opened.getStringExtra("beacon_id"))

        // The detail is built from the very intent the site screen started, so it carries the same
        // beacon_id extra.
        val detail = Robolectric.buildActivity(BeaconDetailActivity::class.java, opened).setup().get()
        assertEquals(
            listOf("Compresseur mobile", "Manquant", "A4:C1:38:77:20:91", "iBeacon"),
            listOf(R.id.detailName, R.id.detailStatus, R.id.detailMac, R.id.detailFormat).map { detail.findViewById<TextView>(it).text.toString() },
        )
        // An id no beacon has closes the screen.
        val unknown = Intent(app, BeaconDetailActivity::class.java).putExtra("beacon_id", "absent")
        assertTrue(Robolectric.buildActivity(BeaconDetailActivity::class.java, unknown).setup().get().isFinishing)
    }
}
