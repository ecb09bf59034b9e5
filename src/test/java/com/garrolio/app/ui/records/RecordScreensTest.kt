/*
 * Runs the record screens end to end. Each test signs in against a freshly started ServiceStub,
 * opens the main screen and moves by tapping visible texts. It then checks both what the screen
 * shows and the stub's state. openDrillRecord, prepareRename, saveName and create chain into these
 * flows, and the counts asserted rest on the five seeded materials.
 */
package com.garrolio.app.ui.records

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garrolio.app.R
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.account.ClientAccount
import com.garrolio.app.account.FreshApp
import com.garrolio.app.records.RecordKind
import com.garrolio.app.records.RecordRepository
import com.garrolio.app.records.RecordTarget
import com.garrolio.app.ui.MainScreen
import com.garrolio.app.ui.beacons.BeaconMapView
import com.garrolio.app.ui.beacons.ORIGIN
import com.garrolio.app.ui.beacons.Request
import com.garrolio.stubs.ServiceStub
import com.garrolio.stubs.StubAssociation
import com.google.gson.JsonParser
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Records opened from the main tabs, their related rows, renaming and material creation, signed in
// with the seed login against a fresh stand-in service.
@RunWith(RobolectricTestRunner::class)
class RecordScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    private lateinit var screen: MainScreen
    /**
     * Id of the seeded "Perceuse à percussion" material, which the tests read and edit in
     * service.state.
     */
    private val drill = "a7e10000-0000-4000-8000-000000000001"

    @Before fun start() {
        service = FreshApp.start(app)
        FreshApp.signIn(app)
        screen = MainScreen.open()
    }
    @After fun stop() = FreshApp.finish(service)

    private fun title() = screen.activity.findViewById<TextView>(R.id.recordTitle).text.toString()
    private fun text(id: Int) = screen.activity.findViewById<TextView>(id)

    /** Materials list → the drill's location record → its beacon's record → the drill's material record. */
    private fun openDrillRecord() {
        screen.click(R.id.nav_materials)
        screen.await("Perceuse à percussion")
        screen.tap("Perceuse à percussion")
        // The material's location record links its beacon.
        screen.await("Beacon associé", "Perceuse 12")
        screen.tap("Perceuse 12")
        screen.await("Matériel associé", "Perceuse à percussion")
        assertEquals("Perceuse 12", title())
        screen.tap("Perceuse à percussion")
        screen.await("Site attendu", "Dépôt Faa'a", "Historique des associations")
        assertEquals("Perceuse à percussion", title())
        // The record shows the material's photo.
        val photo = ArrayList<View>().also { screen.activity.window.decorView.findViewsWithText(it, "Photo de Perceuse à percussion", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        // single needs exactly one view with that content description. The positive intrinsic
        // width then fails the test when that ImageView shows no drawable or one with no intrinsic
        // size.
        assertTrue((photo.single() as ImageView).drawable.intrinsicWidth > 0)
    }

    @Test
    fun recordSelectedOfflineIsNotLeftLoading() {
        // The record screen's repository, as its view model builds it, while the account is offline.
        val records = RecordRepository(AccountServices.recordApi(app), {})
        // The account is set offline before select, so the refresh below runs against an offline
        // account.
        records.updateAccount(AccountState(AccountStatus.OFFLINE, ClientAccount("client-1")), 1)
        records.select(RecordTarget(RecordKind.MATERIAL, drill))
        // runBlocking waits for refresh to finish, so the assertion reads the state it left
        // behind, which must no longer say loading.
        runBlocking { records.refresh() }
        assertFalse(records.state.value.loading)
    }

    /**
     * Save counts as ready only when shown and enabled; the rename helpers wait on this.
     */
    private fun saveReady() = text(R.id.renameSave).run { isShown && isEnabled }

    private fun prepareRename() {
        screen.click(R.id.recordRename)
        // Waiting here means the form is prepared from the current record before the test goes on,
        // which the conflict test relies on.
        screen.await("rename form ready", ::saveReady)
    }

    private fun saveName(name: String) {
        text(R.id.renameName).text = name
        screen.click(R.id.renameSave)
    }

    @Test
    fun materialOpensItsBeaconThenItsRecordAndIsRenamed() {
        openDrillRecord()
        prepareRename()
        saveName("Perceuse SDS 18 V")
        screen.await("renamed title") { title() == "Perceuse SDS 18 V" }
        assertEquals("Perceuse SDS 18 V", service.state.material(drill)!!.name)
        assertEquals("Nom enregistré", ShadowToast.getTextOfLatestToast())
        // Back walks the record history, then leaves for the tab the first record came from.
        screen.click(R.id.recordBack)
        screen.await("Matériel associé", "Perceuse SDS 18 V")
        // The first back returns to the beacon record, which now lists the material under its new
        // name.
        assertEquals("Perceuse 12", title())
        screen.click(R.id.recordBack)
        screen.await("Localisation", "Matériels")
        screen.click(R.id.recordBack)
        screen.await("5 résultats", "Perceuse SDS 18 V")
    }

    @Test
    fun renameOfAMaterialChangedMeanwhileIsAConflictUntilReloaded() {
        openDrillRecord()
        prepareRename()
        // Someone else edits the material after the form was prepared.
        synchronized(service.state) {
            service.state.material(drill)!!.apply { notes = "Batterie neuve"; updatedAt = Instant.now() }
        }
        saveName("Perceuse SDS 18 V")
        screen.await("La fiche a été modifiée entre-temps. Rechargez-la avant d’enregistrer.", "Recharger la fiche")
        assertFalse(text(R.id.renameSave).isEnabled)
        assertEquals("Perceuse à percussion", service.state.material(drill)!!.name)
        // Reloading keeps the typed name and lets it be saved over the newer record.
        screen.click(R.id.renameReload)
        screen.await("form reloaded", ::saveReady)
        assertEquals("Perceuse SDS 18 V", text(R.id.renameName).text.toString())
        screen.click(R.id.renameSave)
        screen.await("renamed title") { title() == "Perceuse SDS 18 V" }
        // The other edit's notes survive the reloaded save, so the rename did not overwrite them.
        assertEquals("Batterie neuve", service.state.material(drill)!!.notes)
    }

    /**
     * beforeSave runs after the name is filled in and just before save is clicked; the conflict
     * test changes the stub there.
     */
    private fun create(name: String, beforeSave: () -> Unit = {}) {
        screen.click(R.id.nav_materials)
        screen.await("Nouveau")
        screen.tap("Nouveau")
        screen.await("Nouveau matériel")
        // Waits until the name field is enabled and the creation state holds a preparation, so the
        // name is not set before the form has its choices.
        screen.await("choices loaded") { text(R.id.createMaterialName).isEnabled && screen.activity.creations.state.value.preparation != null }
        text(R.id.createMaterialName).text = name
        beforeSave()
        screen.click(R.id.createMaterialSave)
    }

    @Test
    fun newMaterialIsCreatedAndItsRecordOpens() {
        create("Escabeau 3 marches")
        screen.await("created record") { title() == "Escabeau 3 marches" }
        screen.await("Sans beacon associé")
        assertEquals("Matériel créé", ShadowToast.getTextOfLatestToast())
        val created = service.state.materials.single { it.name == "Escabeau 3 marches" }
        // No category is picked in the form, and the created material gets OTHER.
        assertEquals("OTHER", created.category)
        screen.click(R.id.recordBack)
        screen.await("6 résultats", "Escabeau 3 marches")
    }

    @Test
    fun creationWithABeaconTakenMeanwhileShowsTheConflictAndCreatesNothing() {
        val bag = "b1e0c0de-0000-4000-8000-000000000004"
        create("Escabeau 3 marches") {
            screen.click(R.id.createMaterialBeacon)
            // Returns the first ListView found depth-first under view, or null when there is none.
            fun list(view: View): ListView? = view as? ListView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { list(group.getChildAt(it)) } }
            val choices = list(ShadowDialog.getLatestDialog().window!!.decorView)!!
            // Clicks the first entry whose text starts with "Sac outillage"; first throws when no
            // entry matches.
            choices.performItemClick(null, (0 until choices.count).first { choices.getItemAtPosition(it).toString().startsWith("Sac outillage") }, 0)
            // After the pick, the bag's id is attached to another material in the stub, so by the
            // time save is clicked the chosen beacon is taken.
            service.state.materials.single { it.name == "Groupe électrogène" }.associations += StubAssociation(bag, Instant.now())
        }
        screen.await("Un beacon ou un site n’est plus disponible. Rechargez les choix puis vérifiez les affectations.")
        assertFalse(text(R.id.createMaterialSave).isEnabled)
        assertEquals(5, service.state.materials.size)
    }

    @Test
    fun siteRecordMapsItsZoneAndFiltersItsInventory() {
        screen.click(R.id.nav_sites)
        screen.await("Dépôt Faa'a")
        screen.tap("Dépôt Faa'a")
        screen.await("Inventaire (2)", "Clés fourgon", "Perceuse 12")
        // The map view's first child is its WebView. Calling onPageFinished on its client by hand
        // stands for the page having loaded, after which the screen's data reaches the page as
        // script.
        val web = screen.activity.findViewById<BeaconMapView>(R.id.recordMap).getChildAt(0) as WebView
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, "$ORIGIN/map/index.html")
        // Strips the setData( call from the last evaluated script to get its JSON argument; each
        // call reads the latest script, so it follows the current filter.
        fun payload() = JsonParser.parseString(shadowOf(web).lastEvaluatedJavascript.removePrefix("window.GeoBeaconsMap.setData(").removeSuffix(")")).asJsonObject
        fun markers() = payload()["points"].asJsonArray.map { it.asJsonObject["name"].asString }
        // Keeps the two names in this fixed order, so it compares like markers.
        fun rows() = listOf("Clés fourgon", "Perceuse 12").filter { it in screen.texts() }
        // The site's circle zone and both positioned rows reach the map.
        assertEquals(150.0, payload()["zone"].asJsonObject["radiusMeters"].asDouble, 0.0)
        assertEquals(listOf("Clés fourgon", "Perceuse 12"), markers())
        // The search and the status filter narrow the rows and the markers together.
        text(R.id.recordSiteSearch).text = "perceuse"
        // The lowercase query still finds "Perceuse 12", so the search ignores case.
        assertEquals(listOf("Perceuse 12"), rows())
        assertEquals(listOf("Perceuse 12"), markers())
        text(R.id.recordSiteSearch).text = ""
        screen.click(R.id.recordSiteFilters)
        val statuses = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        statuses.performItemClick(null, (0 until statuses.count).first { statuses.getItemAtPosition(it) == "Manquant" }, 0)
        assertEquals(listOf("Clés fourgon"), rows())
        assertEquals(listOf("Clés fourgon"), markers())
        // A marker tap opens that beacon's record.
        assertTrue(client.shouldOverrideUrlLoading(web, Request("$ORIGIN/selected/b1e0c0de-0000-4000-8000-000000000003")))
        screen.await("beacon record") { title() == "Clés fourgon" }
    }
}
