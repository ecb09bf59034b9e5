/*
 * Feeds hand-built JSON pages to CatalogParser and checks its rules for material pages, the
 * material registry, ids and site lists. Any broken input must throw an AccountException with
 * reason INVALID_RESPONSE. Valid input shows how counts, defaults and completeness are read.
 */
package com.garrolio.app.catalog

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.beacons.BeaconCompleteness
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertFalse
import org.junit.Test

class CatalogParserTest {
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    private fun rejects(parse: () -> Any?) =
        assertEquals(AccountError.INVALID_RESPONSE, assertThrows(AccountException::class.java) { parse() }.reason)

    /**
     * n is zero-padded to 12 digits, so material(1) ends in 000000000001.
     */
    private fun material(n: Int, fields: String = "") = """{"materialId":"a7e10000-0000-4000-8000-${"%012d".format(n)}","name":"M$n"$fields}"""

    /**
     * The pagination total is always the number of items given. The default summary reports 9
     * materials in all, 4 with a beacon and 5 without.
     */
    private fun page(items: List<String>, page: Int = 1, pageSize: Int = 20, summary: String = ""","summary":{"total":9,"withBeacon":4,"withoutBeacon":5}""") =
        json("""{"pagination":{"page":$page,"pageSize":$pageSize,"total":${items.size}}$summary,"materials":[${items.joinToString(",")}]}""")

    @Test
    fun materialsPageRules() {
        val parsed = CatalogParser.materials(page(listOf(material(1), material(2))))
        // The first three values come from the summary; resultTotal is the pagination total, 2.
        assertEquals(listOf(9, 4, 5, 2, 20), listOf(parsed.total, parsed.withBeacon, parsed.withoutBeacon, parsed.resultTotal, parsed.pageSize))
        // canManage is false when the page does not grant it.
        assertFalse(parsed.canManage)
        // A page size of 100 is accepted.
        assertEquals(100, CatalogParser.materials(page(emptyList(), pageSize = 100)).pageSize)
        // A page size of 25 is rejected.
        rejects { CatalogParser.materials(page(emptyList(), pageSize = 25)) }
        // Page numbers start at 1.
        rejects { CatalogParser.materials(page(emptyList(), page = 0)) }
        // 21 items on a page sized 20 are rejected.
        rejects { CatalogParser.materials(page((1..21).map { material(it) })) }
        rejects { CatalogParser.materials(page(listOf(material(1), material(1)))) }
        // A page without a summary is rejected.
        rejects { CatalogParser.materials(page(emptyList(), summary = "")) }
        // Summary counts must be whole numbers.
        rejects { CatalogParser.materials(page(emptyList(), summary = ""","summary":{"total":9,"withBeacon":4.5,"withoutBeacon":5}""")) }
        // The shortened first group breaks the id's shape.
        rejects { CatalogParser.materials(page(listOf(material(1).replace("a7e10000-", "a7e1-")))) }
        // expectedSiteId must be a UUID-shaped id.
        rejects { CatalogParser.materials(page(listOf(material(1, ""","expectedSiteId":"site-1"""")))) }
        // A current association must carry beaconActive.
        rejects { CatalogParser.materials(page(listOf(material(1,
            ""","currentAssociation":{"beaconId":"b1e0c0de-0000-4000-8000-000000000001","beaconDisplayName":"B1"}""")))) }
        // The registry rejects a material listed twice.
        rejects { CatalogParser.registry(json("""{"materials":[${material(3)},${material(3)}]}""")) }
        // An upper-case id is returned as given, not lower-cased.
        assertEquals("A7E10000-0000-4000-8000-000000000001", CatalogParser.requireId("A7E10000-0000-4000-8000-000000000001"))
    }

    @Test
    fun sitesRules() {
        // The last id group is n padded to 12 digits.
        val site = { n: Int, counts: String -> """{"id":"8c4d2e6f-1a3b-4c5d-9e7f-${"%012d".format(n)}","name":"S$n","type":"DEPOT"$counts}""" }
        val sites = { items: String, at: String -> json("""{"generatedAt":"$at","dataCompleteness":"LATER","sites":[$items]}""") }
        val parsed = CatalogParser.sites(sites(site(1, ""","expected":3,"present":null"""), "2025-01-01T10:00:00Z"))
        // A present of null stays null, geographicEvaluation defaults to UNKNOWN, and the
        // completeness value LATER is read as UNAVAILABLE.
        assertEquals(listOf<Any?>(3, null, "UNKNOWN", BeaconCompleteness.UNAVAILABLE),
            listOf(parsed.sites.single().expected, parsed.sites.single().present, parsed.sites.single().geographicEvaluation, parsed.completeness))
        // A site without an expected count is rejected.
        rejects { CatalogParser.sites(sites(site(1, ""), "2025-01-01T10:00:00Z")) }
        // Counts must be whole numbers.
        rejects { CatalogParser.sites(sites(site(1, ""","expected":3,"present":1.5"""), "2025-01-01T10:00:00Z")) }
        // Counts must not be negative.
        rejects { CatalogParser.sites(sites(site(1, ""","expected":-1"""), "2025-01-01T10:00:00Z")) }
        // Two sites sharing an id are rejected.
        rejects { CatalogParser.sites(sites(site(1, ""","expected":1""") + "," + site(1, ""","expected":2"""), "2025-01-01T10:00:00Z")) }
        // generatedAt must parse as a timestamp.
        rejects { CatalogParser.sites(sites(site(1, ""","expected":1"""), "hier")) }
    }
}
