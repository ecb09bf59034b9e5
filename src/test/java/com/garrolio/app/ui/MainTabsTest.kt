/*
 * MainScreen drives MainActivity through what is displayed. It gathers shown texts and polls with
 * AppStart.settle until texts or a condition appear or 15 s pass. It taps a text by climbing to
 * its nearest clickable ancestor. MainTabsTest uses it to open each bottom-navigation tab. Signed
 * in, it checks counts and lists built from the account's data; signed out, it checks that the
 * tabs ask the user to sign in.
 */
package com.garrolio.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrolio.app.R
import com.garrolio.app.account.FreshApp
import com.garrolio.app.ui.account.AccountLoginActivity
import com.garrolio.stubs.AppStart
import com.garrolio.stubs.ServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives MainActivity as a user does: taps on shown texts, waits for the stand-in's answers. */
internal class MainScreen(val activity: MainActivity) {
    /**
     * A getter, so each call reads the current decor view.
     */
    private val root get() = activity.window.decorView

    fun texts(): List<String> = AppStart.texts(root)

    /** Lets the app's calls to the stand-ins finish until [expected] are all shown. */
    fun await(vararg expected: String): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            AppStart.settle(100)
            val shown = texts()
            if (shown.containsAll(expected.toList())) return shown
            if (System.currentTimeMillis() > end) fail("Waited for ${expected.toList()}; the screen shows $shown")
        }
    }

    /**
     * Unlike the text form, this checks before settling, so a condition that is already true
     * returns at once.
     */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Waited for $what; the screen shows ${texts()}")
            AppStart.settle(100)
        }
    }

    /** Clicks the clickable view that holds the shown text, as a finger on that text does. */
    fun tap(text: String) {
        // Depth-first search over shown views for an exact text match. A hidden view's whole
        // subtree is skipped, and the first match in child order wins.
        fun find(view: View): TextView? = when {
            !view.isShown -> null
            view is TextView && view.text?.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // fail throws an AssertionError, so tap stops here and the return is never reached.
        var view: View = find(root) ?: return fail("No \"$text\" on screen: ${texts()}")
        // Climbs parents as a touch on a label inside a row reaches the row; a parent that is not
        // a View, such as the view root, ends in a failure.
        while (!view.isClickable) view = view.parent as? View ?: return fail("\"$text\" is not clickable")
        view.performClick()
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    companion object {
        fun open() = MainScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }
}

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    @Test
    @Config(qualifiers = "h2000dp") // tall enough for every row of the beacon list
    fun eachTabShowsTheAccountsData() {
        FreshApp.signIn(app)
        val screen = MainScreen.open()
        // Dashboard: counts follow their labels; one located beacon in each site's zone.
        val dashboard = screen.await("Beacons actifs", "Cour du dépôt", "Emprise du chantier")
        // Reads the text shown right after a label, e.g. after("Beacons actifs") gives "4".
        fun after(label: String) = dashboard[dashboard.indexOf(label) + 1]
        // Expects 4 active beacons, 2 seen very recently, 1 older than 24 h, and one beacon in
        // each site's zone.
        assertEquals(listOf("4", "2", "1", "1", "1"), listOf("Beacons actifs", "Vu très récemment", "Plus de 24 h", "Cour du dépôt", "Emprise du chantier").map(::after))
        screen.click(R.id.nav_sites)
        val sites = screen.await("2 résultats", "Dépôt Faa'a", "Chantier Papeete")
        // Each of the two sites expects 2 beacons and has 1 in its zone.
        assertEquals(2, sites.count { it.startsWith("2 attendus · 1 dans la zone") })
        screen.click(R.id.nav_materials)
        screen.await("5 résultats", "Perceuse à percussion", "Remorque plateau", "Clés fourgon Renault", "Groupe électrogène", "Palette de carrelage")
        screen.click(R.id.nav_beacons)
        screen.click(R.id.beaconModeList)
        // Groups in their order with their counts; the inactive beacon is not listed.
        val groups = listOf("Principal", "(1)", "Clés fourgon", "Outillage", "(2)", "Perceuse 12", "Sac outillage", "Véhicules", "(1)", "Remorque 3")
        val shown = screen.await("4 beacons", *groups.toTypedArray())
        // Keeping only the expected texts, duplicates included, and comparing them to the list
        // checks the order along with the repeated counts such as "(1)".
        assertEquals(groups, shown.filter { it in groups })
        assertFalse("Ancienne balise" in shown)
    }

    @Test
    fun signedOutTabsAskToSignIn() {
        val screen = MainScreen.open()
        screen.await("Connectez-vous à votre compte pour retrouver votre Dashboard.", "Se connecter")
        screen.tap("Se connecter")
        // Robolectric records the started intent instead of opening the screen, so the test reads
        // the target class from it.
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)
        screen.click(R.id.nav_materials)
        screen.await("Se connecter")
        screen.click(R.id.nav_beacons)
        // The Beacons tab's prompt comes from a string resource rather than a literal.
        screen.await(app.getString(R.string.client_beacons_sign_in_title))
    }
}
