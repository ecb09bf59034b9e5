/*
 * Signs in with the seed account and reads the beacons overview from the service stub through the
 * account's beacons API. It then checks what the Beacons tab builds from it: sections per group,
 * the beacon-to-material links, and one beacon's identity, freshness and position.
 */
package com.garrolio.app.beacons

import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.FreshApp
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
class BeaconsTabDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceStub

    @Before fun start() { service = FreshApp.start(app) }
    @After fun stop() = FreshApp.finish(service)

    @Test
    fun signedInBeaconsTabGetsSeedBeaconsInGroupsWithTheirMaterials() = runBlocking {
        FreshApp.signIn(app)
        // A suspend call, run inside runBlocking.
        val overview = AccountServices.beaconsApi(app).beacons()

        // The inactive beacon is left out; sections follow the groups' order.
        val sections = overview.groups!!.sections(overview.beacons)
        assertEquals(
            listOf("Principal" to listOf("Clés fourgon"), "Outillage" to listOf("Perceuse 12", "Sac outillage"), "Véhicules" to listOf("Remorque 3")),
            sections.map { section -> section.group.name to section.beacons.map { it.name } },
        )
        assertTrue(overview.associationsAvailable)
        // Beacon n maps to material n for n from 1 to 3.
        assertEquals(
            (1..3).associate { "b1e0c0de-0000-4000-8000-00000000000$it" to "a7e10000-0000-4000-8000-00000000000$it" },
            overview.materialsByBeacon,
        )
        val drill = overview.beacons.first { it.name == "Perceuse 12" }
        // An iBeacon's identity reads as UUID / major / minor.
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e / 1 / 12", drill.identity)
        assertEquals(GeographicFreshness.HOUR, drill.locationFreshness)
        // A delta of 0.0 requires the exact value.
        assertEquals(-17.5532, drill.lastKnownPosition!!.latitude, 0.0)
    }
}
