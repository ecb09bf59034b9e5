/*
 * Drives ClientCatalogRepository against the seed data of the service stub while signed in with
 * the seed account. Each load navigates to a catalog key, refreshes once and requires the READY
 * status. The tests check the site counts, and the material totals, filters, sort order, search
 * and paging that the service applies to each query.
 */
package com.garrolio.app.catalog

import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.FreshApp
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.stubs.ServiceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogListsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub
    private lateinit var catalog: ClientCatalogRepository

    @Before
    fun start() {
        service = FreshApp.start(app)
        // The account must be connected before the catalog repository is given its state.
        val accounts = FreshApp.signIn(app)
        // Joined as ClientCatalogViewModel joins them.
        catalog = ClientCatalogRepository(AccountServices.catalogApi(app)) { accounts.invalidateSession(it) }
        // Returns true when the repository accepts the connected state and session revision.
        assertTrue(catalog.updateAccount(accounts.state.value, accounts.sessionRevision.value))
    }

    @After fun stop() = FreshApp.finish(service)

    private fun load(key: CatalogKey): CatalogData {
        // navigate only selects the key; refresh performs the request.
        catalog.navigate(key)
        runBlocking { catalog.refresh() }
        assertEquals(BeaconListStatus.READY, catalog.state.value.status)
        // data is non-null in every READY state these tests reach.
        return catalog.state.value.data!!
    }

    /**
     * The cast fails loudly if the key yields another data type.
     */
    private fun materials(query: MaterialQuery) = load(CatalogKey.Materials(query)) as CatalogData.Materials

    @Test
    fun sitesListShowsEachSiteWithItsCounts() {
        val sites = load(CatalogKey.Sites) as CatalogData.Sites
        // name, expected, present, to verify, missing, unknown, located in zone
        assertEquals(
            listOf(listOf("Dépôt Faa'a", 2, 1, 0, 1, 0, 1), listOf("Chantier Papeete", 2, 0, 1, 0, 1, 1)),
            sites.sites.map { listOf(it.name, it.expected, it.present, it.toVerify, it.missing, it.unknown, it.locatedInZone) },
        )
    }

    @Test
    fun materialsListCountsFiltersAndPages() {
        val all = materials(MaterialQuery())
        // total, withBeacon and withoutBeacon cover the whole catalog; resultTotal counts the
        // matches; page 1 with 20 per page.
        assertEquals(listOf(5, 3, 2, 5, 1, 20), listOf(all.total, all.withBeacon, all.withoutBeacon, all.resultTotal, all.page, all.pageSize))
        assertEquals(
            listOf("Clés fourgon Renault", "Groupe électrogène", "Palette de carrelage", "Perceuse à percussion", "Remorque plateau"),
            all.materials.map { it.name },
        )
        // The seed account may manage materials.
        assertTrue(all.canManage)
        // Index 3 in name order is Perceuse à percussion, linked to beacon Perceuse 12.
        assertEquals("Perceuse 12", all.materials[3].association!!.beaconName)

        val unlinked = materials(MaterialQuery(association = "WITHOUT_BEACON", sort = "NAME_DESC"))
        assertEquals(listOf("Palette de carrelage", "Groupe électrogène"), unlinked.materials.map { it.name })
        // total stays at 5 while resultTotal drops to the 2 unlinked materials.
        assertEquals(listOf(5, 2), listOf(unlinked.total, unlinked.resultTotal))
        assertEquals(listOf("Groupe électrogène", "Perceuse à percussion"), materials(MaterialQuery(category = "TOOLS_EQUIPMENT")).materials.map { it.name })
        // The search text is sent encoded and also matches the linked beacon's name.
        assertEquals(listOf("Clés fourgon Renault"), materials(MaterialQuery(search = "clés")).materials.map { it.name })
        // Matches through the linked beacon's name, Remorque 3, not the material's own name.
        assertEquals(listOf("Remorque plateau"), materials(MaterialQuery(search = "remorque 3")).materials.map { it.name })

        val second = materials(MaterialQuery(page = 2))
        // Page 2 of 5 results at 20 per page is empty yet still READY.
        assertEquals(listOf(2, 5, 0), listOf(second.page, second.resultTotal, second.materials.size))
    }
}
