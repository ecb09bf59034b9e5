/*
 * Goes through the account flow on a freshly started service: a failed and then a successful
 * sign-in on the login screen, then the settings screen showing the account and opening two other
 * screens. waitFor polls each condition between short looper runs, since sign-in and loading
 * complete only after the app's background calls.
 */
package com.garrolio.app.ui.settings

import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.account.FreshApp
import com.garrolio.app.ui.ConfigActivity
import com.garrolio.app.ui.account.AccountLoginActivity
import com.garrolio.app.ui.gateway.GatewayActivity
import com.garrolio.stubs.AppStart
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

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub

    @Before fun start() { service = FreshApp.start(app) }
    @After fun finish() = FreshApp.finish(service)

    @Test
    fun loginFormSignsInAndSettingsShowsTheAccountAndOpensItsScreens() {
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java).setup().get()
        // The email keeps its surrounding spaces in both attempts, and the second attempt still
        // signs in, so the form accepts it with them.
        login.binding.email.setText(" ${FreshApp.EMAIL} ")
        login.binding.password.setText("wrong")
        login.binding.signIn.performClick()
        waitFor { login.binding.error.text.isNotEmpty() }
        assertEquals(app.getString(com.garrolio.app.R.string.account_error_credentials), login.binding.error.text.toString())
        // A failed attempt clears the password field, so the right password must be set again
        // before retrying.
        assertEquals("", login.binding.password.text.toString())

        login.binding.password.setText(FreshApp.PASSWORD)
        login.binding.signIn.performClick()
        waitFor { login.isFinishing }
        assertEquals(AccountStatus.CONNECTED, AccountServices.repository(app).state.value.status)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val seedName = AccountServices.repository(app).state.value.account!!.displayName!!
        waitFor { AppStart.texts(settings.window.decorView).contains(seedName) }
        settings.findViewById<android.view.View>(com.garrolio.app.R.id.cardLocalConfig).performClick()
        // nextStartedActivity returns started intents in order and removes each, so each assertion
        // reads the one from the click just before.
        assertEquals(ConfigActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<android.view.View>(com.garrolio.app.R.id.cardGateway).performClick()
        assertEquals(GatewayActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    /**
     * Checks the condition first. While it is false, the test fails once 15 seconds have passed,
     * or else runs the looper for about 100 ms before checking again.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            AppStart.settle(100)
        }
    }
}
