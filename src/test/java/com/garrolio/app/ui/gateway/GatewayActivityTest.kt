/*
 * Checks that GatewayActivity's status chip, background row and action button follow the scan
 * service. They show stopped, then running after the button starts BleScanService, then stopped
 * again after a second tap, which also leaves scanEnabled false. Fine location and notification
 * permissions are granted and location is switched on before the screen is built.
 */
package com.garrolio.app.ui.gateway

import android.Manifest
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.garrolio.app.BleFeed
import com.garrolio.app.BleScanService
import com.garrolio.app.R
import com.garrolio.app.account.FreshApp
import com.garrolio.app.util.PrefsManager
import com.garrolio.stubs.ServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    @Test
    fun showsWhetherThePhoneScans() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val screen = Robolectric.buildActivity(GatewayActivity::class.java).setup().get()
        // Reads the three texts that change with the service: the overall chip, the background
        // row's value and the button label.
        fun shown() = listOf(
            screen.findViewById<TextView>(R.id.chipOverallStatus).text.toString(),
            screen.findViewById<View>(R.id.rowBackground).findViewById<TextView>(R.id.tvValue).text.toString(),
            screen.findViewById<TextView>(R.id.btnGatewayAction).text.toString(),
        )
        val stopped = listOf("Inactive", "Inactif", "Démarrer la passerelle")
        assertEquals(stopped, shown())

        val action = screen.findViewById<View>(R.id.btnGatewayAction)
        action.performClick()
        // Robolectric only records the start request, so BleFeed.startService builds the service
        // from that intent, and advance(1) lets the screen update.
        val scan = BleFeed.startService(app, shadowOf(app).nextStartedService)
        BleFeed.advance(1)
        assertEquals(listOf("Active", "En cours", "Arrêter la passerelle"), shown())

        action.performClick()
        // The second tap asks for the service to stop. Robolectric only records that, so the test
        // destroys the service itself.
        assertEquals(BleScanService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        scan.destroy()
        BleFeed.advance(1)
        assertEquals(stopped, shown())
        assertFalse(PrefsManager(app).scanEnabled)
    }
}
