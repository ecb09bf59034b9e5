/*
 * Walks the scanner tab from a first launch. It goes through the consent dialog, the permission
 * request and the start of BleScanService, then shows BleFeed advertisements in the list. With
 * four MACs it checks the identified and unknown filters, search, the strongest-signal sort,
 * freezing and the details dialog. @Before clears scanConsent so the dialog appears and sets a 3
 * 600 s interval. @After destroys the scan service.
 */
package com.garrolio.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    private var scan: ServiceController<BleScanService>? = null

    @Before fun start() {
        service = FreshApp.start(app)
        PrefsManager(app).apply { scanConsent = null; intervalSeconds = 3_600 }
    }

    @After fun stop() {
        scan?.destroy()
        FreshApp.finish(service)
    }

    @Test
    fun scannerTabAsksConsentStartsTheScanAndListsFiltersSortsFreezesAndDetailsDevices() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The consent dialog is found by its tag, and its positive button leads to the permission
        // request.
        val consent = activity.supportFragmentManager.findFragmentByTag(ScanConsentDialog.RESULT) as DialogFragment
        (consent.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        BleFeed.advance(0)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(
            request.requestedPermissions.toList().containsAll(
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION),
            ),
        )
        // Robolectric shows no permission dialog, so the test grants the permissions itself and
        // hands the activity a result with all of them granted. Only then does the activity start
        // the service.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        val started = shadowOf(app).nextStartedService
        assertEquals(BleScanService::class.java.name, started.component?.className)
        // The intent the activity started is handed to BleFeed.startService, so the service runs
        // from it.
        scan = BleFeed.startService(app, started)

        val a = "C3:00:00:00:00:0A"
        val b = "C3:00:00:00:00:0B"
        val c = "C3:00:00:00:00:0C"
        val d = "C3:00:00:00:00:0D"
        // a is an iBeacon at -70, b an Eddystone-UID at -50 and c a headset at -80, all advertised
        // before the tab opens.
        BleFeed.advertise(
            app, BleFeed.result(a, BleFeed.iBeacon, -70), BleFeed.result(b, BleFeed.eddystoneUid, -50), BleFeed.result(c, BleFeed.headset, -80),
        )
        val binding = activity.binding
        binding.bottomNavigation.selectedItemId = R.id.nav_scanner
        BleFeed.advance(1)
        // The MAC text of each laid-out row, in display order.
        fun rows() = (0 until binding.rvBeacons.childCount).map { binding.rvBeacons.getChildAt(it).findViewById<TextView>(R.id.tvMac).text.toString() }
        // Polls through BleFeed.until, advancing each time, until the rows equal the MACs exactly;
        // takeIf yields null while they differ.
        fun shows(vararg macs: String) = BleFeed.until("rows ${macs.toList()}") { BleFeed.advance(0); true.takeIf { rows() == macs.toList() } }
        shows(a, b, c)

        // c, the headset, is the only unknown device, and the next filter keeps a and b.
        binding.chipUnknown.performClick()
        shows(c)
        binding.chipIdentified.performClick()
        shows(a, b)
        binding.chipAll.performClick()
        // This search text matches b alone.
        binding.etSearch.setText("0000000000A1")
        shows(b)
        binding.etSearch.setText("")

        binding.btnSort.performClick()
        val sort = ShadowPopupMenu.getLatestPopupMenu()
        // Fourth entry: strongest signal first.
        shadowOf(sort).onMenuItemClickListener.onMenuItemClick(sort.menu.getItem(3))
        // Sorted by RSSI: -50, -70, -80 gives b, a, c.
        shows(b, a, c)

        // Frozen, the list stays while new detections are counted.
        binding.btnFreeze.performClick()
        assertEquals(app.getString(R.string.freeze_active_no_detection), binding.tvFreezeBanner.text.toString())
        // a again at -60 and a new d at -90 make two detections, while the frozen list still
        // counts 3 results.
        BleFeed.advertise(app, BleFeed.result(a, BleFeed.iBeacon, -60), BleFeed.result(d, BleFeed.headset, -90))
        BleFeed.advance(1)
        assertEquals("Liste figée · 2 nouvelles détections", binding.tvFreezeBanner.text.toString())
        assertEquals("3 résultats", binding.tvResultCount.text.toString())
        binding.btnFreeze.performClick()
        // After unfreezing, d at -90 comes last, and a's new -60 still places it after b at -50.
        shows(b, a, c, d)

        // Child 1 is a after the sort. Its details carry the latest RSSI, -60, and 2 session
        // detections.
        binding.rvBeacons.getChildAt(1).performClick()
        val details = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        listOf("MAC : $a", "Type : iBeacon", "Identifiant : ${BleFeed.UUID} · 1 · 12", "Dernier RSSI brut : -60 dBm", "Détections session : 2", "Tx Power : -59 dBm")
            .forEach { assertTrue(it, it in details) }
    }
}
