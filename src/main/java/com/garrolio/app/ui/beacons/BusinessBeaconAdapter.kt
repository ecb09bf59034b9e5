/*
 * Shows business beacons in a RecyclerView, one item_business_beacon row per entry, with colors
 * set by presence status. The caller replaces the whole list through submit, which redraws every
 * row because no diff is computed. Tapping a row hands that beacon back through the onClick
 * callback given at construction. Holder reads only the item it is bound to, so rows can be
 * recycled in any order.
 */
package com.garrolio.app.ui.beacons

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrolio.app.R
import com.garrolio.app.databinding.ItemBusinessBeaconBinding
import com.garrolio.app.ui.mock.BeaconBusinessStatus
import com.garrolio.app.ui.mock.MockBusinessBeacon
import java.util.Locale

class BusinessBeaconAdapter(
    private val onClick: (MockBusinessBeacon) -> Unit
) : RecyclerView.Adapter<BusinessBeaconAdapter.Holder>() {
    /**
     * Starts empty, so getItemCount returns 0 until the first submit.
     */
    private var items: List<MockBusinessBeacon> = emptyList()

    fun submit(items: List<MockBusinessBeacon>) {
        this.items = items
        // Full refresh: without this call RecyclerView keeps showing the old rows and the old
        // count.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        ItemBusinessBeaconBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun getItemCount(): Int = items.size
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(private val b: ItemBusinessBeaconBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: MockBusinessBeacon) {
            b.beaconName.text = item.name
            b.beaconStatus.text = item.status.label
            // The when is exhaustive over the three statuses, so a new status needs its own color
            // pair here; for example MISSING gives danger text on danger_background.
            val (bg, fg) = when (item.status) {
                BeaconBusinessStatus.PRESENT -> R.color.success_background to R.color.success
                BeaconBusinessStatus.MISSING -> R.color.danger_background to R.color.danger
                BeaconBusinessStatus.UNEXPECTED -> R.color.warning_background to R.color.warning
            }
            b.beaconStatus.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(b.root.context, bg))
            b.beaconStatus.setTextColor(ContextCompat.getColor(b.root.context, fg))
            b.beaconContext.text = "${item.status.label} · ${item.observedContext}"
            // A null battery or temperature is replaced by a "non disponible" text instead of
            // being dropped, so the meta line always has three parts; with Locale.FRANCE a
            // temperature of 21.46 formats as "21,5 °C".
            val battery = item.batteryPercent?.let { "Batterie $it %" } ?: "Batterie non disponible"
            val temperature = item.temperatureCelsius?.let { String.format(Locale.FRANCE, "%.1f °C", it) } ?: "Température non disponible"
            b.beaconMeta.text = listOf(item.lastSeen, battery, temperature).joinToString(" · ")
            b.root.setOnClickListener { onClick(item) }
        }
    }
}
