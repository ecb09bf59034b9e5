/*
 * Checks that an HTTP URL saved in ConfigActivity sends the scan service's next batch to a second
 * ServiceStub, other, and not to the one FreshApp.start returns. @Before sets a 1 s interval, and
 * @After destroys the scan service before stopping both servers.
 */
package com.garrolio.app.ui

import android.view.View
import android.widget.EditText
import com.garrolio.app.BleFeed
import com.garrolio.app.BleScanService
import com.garrolio.app.R
import com.garrolio.app.account.FreshApp
import com.garrolio.app.util.PrefsManager
import com.garrolio.stubs.ServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    /**
     * Started at construction, so its ingestUrl exists before the test types it.
     */
    private val other = ServiceStub().start()
    private var scan: ServiceController<BleScanService>? = null

    @Before fun start() {
        service = FreshApp.start(app)
        PrefsManager(app).intervalSeconds = 1
    }

    @After fun stop() {
        scan?.destroy()
        other.stop()
        FreshApp.finish(service)
    }

    @Test
    fun savedHttpUrlReceivesTheNextBatch() {
        val screen = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        // The spaces around the URL must not stop it from working once saved.
        screen.findViewById<EditText>(R.id.etHttpUrl).setText(" ${other.ingestUrl} ")
        // Below one second: the stored interval stays.
        screen.findViewById<EditText>(R.id.etInterval).setText("0")
        screen.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(1, PrefsManager(app).intervalSeconds)

        scan = BleFeed.startService(app)
        // One iBeacon advertisement, which must be the only beacon in the batch that reaches
        // other.
        BleFeed.advertise(app, BleFeed.result("C3:00:00:00:00:0A", BleFeed.iBeacon, -70))
        BleFeed.advance(1)
        BleFeed.uploadUntil(app, 2) { other.batches.isNotEmpty() }
        assertEquals(listOf("C3:00:00:00:00:0A"), other.batches.single().getAsJsonArray("beacons").map { it.asJsonObject["mac"].asString })
        // The account's ServiceStub gets nothing, so the saved URL replaces the default target
        // rather than adding to it.
        assertEquals(0, service.batches.size)
    }
}
