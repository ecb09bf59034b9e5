/*
 * Shows one mock beacon, found by the "beacon_id" extra of the launching intent: name, business
 * status, observed context, last sighting, battery, temperature and recent activity, then a
 * technical section (MAC, BLE format, identifier, diagnostics) that its header folds and unfolds.
 * An unknown id closes the screen at once.
 */
package com.garrolio.app.ui.beacons

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.garrolio.app.R
import com.garrolio.app.databinding.ActivityBeaconDetailBinding
import com.garrolio.app.ui.mock.BeaconBusinessStatus
import com.garrolio.app.ui.mock.MockGeoData
import java.util.Locale

class BeaconDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBeaconDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityBeaconDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Same inset handling as SiteDetailActivity: the root pads itself by the system bars and
        // the cutout, and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, i ->
            val insets = i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom); i
        }
        val beacon = MockGeoData.beacon(intent.getStringExtra(EXTRA_BEACON_ID).orEmpty())
        if (beacon == null) { finish(); return }

        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.detailName.text = beacon.name
        binding.detailStatus.text = beacon.status.label
        // The same colour pairs as the rows of BusinessBeaconAdapter.
        val (bg, fg) = when (beacon.status) {
            BeaconBusinessStatus.PRESENT -> R.color.success_background to R.color.success
            BeaconBusinessStatus.MISSING -> R.color.danger_background to R.color.danger
            BeaconBusinessStatus.UNEXPECTED -> R.color.warning_background to R.color.warning
        }
        binding.detailStatus.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, bg))
        binding.detailStatus.setTextColor(ContextCompat.getColor(this, fg))
        binding.detailContext.text = beacon.observedContext
        binding.detailLastSeen.text = beacon.lastSeen
        binding.detailBattery.text = beacon.batteryPercent?.let { "$it %" } ?: "Non disponible"
        binding.detailTemperature.text = beacon.temperatureCelsius
            ?.let { String.format(Locale.FRANCE, "%.1f °C", it) }
            ?: "Non disponible"
        binding.detailActivity.text = beacon.activity.joinToString("\n\n") { "${it.title}\n${it.detail}" }
        binding.detailMac.text = beacon.mac
        binding.detailFormat.text = beacon.bleFormat
        binding.detailIdentifier.text = beacon.technicalIdentifier
        binding.detailDiagnostics.text = beacon.diagnostics
        // The technical section starts folded; the chevron turns over while it is open.
        binding.technicalContent.isVisible = false
        binding.technicalHeader.setOnClickListener {
            binding.technicalContent.isVisible = !binding.technicalContent.isVisible
            binding.technicalChevron.rotation = if (binding.technicalContent.isVisible) 180f else 0f
        }
    }

    companion object { const val EXTRA_BEACON_ID = "beacon_id" }
}
