/*
 * Shows one site's header and its observed beacon inventory, finding the site by the id passed in
 * the launching intent. onCreate resolves the site and builds the inventory once. It then wires
 * the filter chips so each selection runs render again over that fixed inventory. render applies
 * the chosen filter, shows either the list or an empty-state view, and submits the result to the
 * adapter. Tapping a beacon opens its detail screen.
 */
package com.garrolio.app.ui.sites

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrolio.app.R
import com.garrolio.app.databinding.ActivitySiteDetailBinding
import com.garrolio.app.ui.beacons.BeaconDetailActivity
import com.garrolio.app.ui.beacons.BusinessBeaconAdapter
import com.garrolio.app.ui.components.GeoStateView
import com.garrolio.app.ui.mock.MockBusinessBeacon
import com.garrolio.app.ui.mock.MockGeoData

class SiteDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySiteDetailBinding
    private lateinit var adapter: BusinessBeaconAdapter
    /**
     * Holds no beacons until onCreate fills it from the site's observed ids.
     */
    private var inventory: List<MockBusinessBeacon> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivitySiteDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Edge-to-edge drawing is enabled just above, so the root pads itself by the system bar
        // and cutout insets to keep content from being drawn under them. The insets are returned
        // unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, i ->
            val insets = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom); i
        }
        // A missing extra becomes an empty id. If no site matches, the activity finishes before
        // any list or filter is wired.
        val site = MockGeoData.site(intent.getStringExtra(EXTRA_SITE_ID).orEmpty())
        if (site == null) { finish(); return }

        binding.toolbar.title = site.name
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.siteSummary.text = "${site.present} présents · ${site.missing} manquants · ${site.unexpected} inattendu(s)"
        binding.siteActivity.text = site.lastActivity
        // Ids with no matching beacon are dropped, so the inventory can be shorter than
        // observedBeaconIds.
        inventory = site.observedBeaconIds.mapNotNull { MockGeoData.beacon(it) }
        adapter = BusinessBeaconAdapter {
            startActivity(Intent(this, BeaconDetailActivity::class.java).putExtra(BeaconDetailActivity.EXTRA_BEACON_ID, it.id))
        }
        binding.inventoryList.layoutManager = LinearLayoutManager(this)
        binding.inventoryList.adapter = adapter
        binding.inventoryList.itemAnimator = null
        binding.inventoryFilters.setOnCheckedStateChangeListener { _, ids ->
            val filter = when (ids.firstOrNull()) {
                R.id.sitePresent -> SiteInventoryFilter.PRESENT
                R.id.siteMissing -> SiteInventoryFilter.MISSING
                R.id.siteUnexpected -> SiteInventoryFilter.UNEXPECTED
                else -> SiteInventoryFilter.ALL
            }
            render(filter)
        }
        // The first draw shows the full inventory, before any chip changes.
        render(SiteInventoryFilter.ALL)
    }

    private fun render(filter: SiteInventoryFilter) {
        val result = SiteInventoryFilters.apply(inventory, filter)
        // The list and the state view are toggled together, so exactly one of them is visible.
        binding.inventoryList.isGone = result.isEmpty()
        binding.inventoryState.isVisible = result.isEmpty()
        if (result.isEmpty()) {
            binding.inventoryState.render(GeoStateView.Type.EMPTY, "Aucun équipement observé", "Aucun équipement ne correspond à ce filtre.")
        }
        adapter.submit(result)
    }

    companion object { const val EXTRA_SITE_ID = "site_id" }
}
