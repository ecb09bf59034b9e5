/*
 * Checks what happens when the ServiceStub already holds another phone's installation and gateway
 * ids for the account. Signing in leaves that pair untouched and shows a dialog. Confirming it
 * puts this installation's id and new gateway id in its place.
 */
package com.garrolio.app.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garrolio.app.account.FreshApp
import com.garrolio.app.network.MobileGateway
import com.garrolio.stubs.ServiceStub
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GatewayReplacementTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    @Test
    fun anotherPhoneHoldingTheAccountIsReplacedOnceTheUserConfirms() {
        // Random installation and gateway ids of another phone, set before sign-in so that
        // registration finds the account taken.
        val other = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        service.state.mobile = other
        FreshApp.signIn(app)
        val screen = MainScreen.open()
        val gateway = MobileGateway.get(app)

        screen.await("the replacement dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("replacement_required", gateway.registration.value.status)
        // Until the user confirms, the account still points at the other phone.
        assertEquals(other, service.state.mobile)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.await("the replacement") { gateway.registration.value.status == "ready" }
        // The installation id is read from the app's mobile_gateway preferences; paired with the
        // new gateway id, it must now be the account's pair.
        val installation = app.getSharedPreferences("mobile_gateway", 0).getString("installation_id", null)
        assertEquals(installation to gateway.registration.value.gatewayId, service.state.mobile)
    }
}
