/*
 * Builds the client beacon list, either flat or split into collapsible group sections, and hands
 * it to a ListAdapter so DiffUtil updates only the rows that changed. show flattens the beacons,
 * optional groups, selection and collapsed set into one list of header and beacon rows.
 * getItemViewType then sends each row either to a header holder built in code or to a beacon
 * holder inflated from item_business_beacon. Taps go back through onClick for beacons and through
 * onToggleGroup with the group id for headers. The caller must update its collapsed set and call
 * show again before a fold appears.
 */
package com.garrolio.app.ui.beacons

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garrolio.app.R
import com.garrolio.app.beacons.BeaconCommunication
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.ClientBeaconGroups
import com.garrolio.app.databinding.ItemBusinessBeaconBinding
import com.garrolio.app.ui.components.GeoUi.color
import com.garrolio.app.ui.components.GeoUi.dp
import com.garrolio.app.ui.components.GeoUi.font
import com.garrolio.app.ui.components.GeoUi.icon
import com.garrolio.app.ui.components.GeoUi.text
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ClientBeaconAdapter(
    private val onClick: (ClientBeacon) -> Unit,
    private val onToggleGroup: (String) -> Unit
) : ListAdapter<BeaconListRow, RecyclerView.ViewHolder>(DIFF) {
    /**
     * With null groups, each item becomes one Beacon row with no headers, and selected, collapsed
     * and searching are ignored.
     */
    fun show(
        items: List<ClientBeacon>,
        groups: ClientBeaconGroups?,
        selected: Set<String>?,
        collapsed: Set<String>,
        searching: Boolean
    ) {
        val rows = if (groups == null) {
            items.map { BeaconListRow.Beacon(it) }
        } else {
            groups.sections(items, selected).flatMap { section ->
                val isCollapsed = !searching && collapsed.contains(section.group.id)
                // The header count is the section size even when the section is folded; for
                // example, a folded group of 4 beacons yields one header showing "(4)" and no
                // beacon rows.
                listOf(BeaconListRow.Group(section.group, section.beacons.size, isCollapsed)) +
                    if (isCollapsed) emptyList() else section.beacons.map(BeaconListRow::Beacon)
            }
        }
        submitList(rows)
    }

    /**
     * Type 1 is a group header and type 0 is a beacon; onCreateViewHolder and onBindViewHolder
     * rely on the same split, which is why their casts hold.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is BeaconListRow.Group) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 1) GroupHolder(LinearLayout(parent.context)) else Holder(
            ItemBusinessBeaconBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is BeaconListRow.Beacon -> (holder as Holder).bind(row.item)
            is BeaconListRow.Group -> (holder as GroupHolder).bind(row)
        }
    }

    inner class GroupHolder(private val root: LinearLayout) : RecyclerView.ViewHolder(root) {
        fun bind(row: BeaconListRow.Group) {
            val context = root.context
            // Holders are recycled, so children left from a previous bind are cleared before the
            // header is rebuilt from scratch.
            root.removeAllViews()
            root.orientation = LinearLayout.HORIZONTAL
            root.gravity = Gravity.CENTER_VERTICAL
            // The header spans the full width, and its height comes from its content with a floor
            // of 48 dp set by minimumHeight.
            root.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            root.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
            root.minimumHeight = dp(context, 48)
            root.setBackgroundColor(color(context, R.color.background))
            val dot = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The group color string is parsed at every bind; Color.parseColor throws
                    // IllegalArgumentException for a string it cannot read.
                    setColor(Color.parseColor(row.group.color))
                }
            }
            root.addView(dot, LinearLayout.LayoutParams(dp(context, 10), dp(context, 10)).apply {
                marginEnd = dp(context, 8)
            })
            // Width 0 with weight 1 lets the name fill the remaining space, which pushes the count
            // and chevron to the end.
            root.addView(text(context, row.group.name, 12, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            root.addView(text(context, "(${row.count})", 12, false, R.color.text_secondary).apply {
                setPadding(dp(context, 8), 0, dp(context, 8), 0)
            })
            root.addView(icon(context, R.drawable.ic_ui_chevron, R.color.text_secondary, 16).apply {
                // The chevron points right when the group is collapsed and is rotated 90° to point
                // down when it is expanded.
                rotation = if (row.collapsed) 0f else 90f
            })
            root.tag = "beacon-group:${row.group.id}"
            // The spoken label names the action a tap will perform: expand when folded, collapse
            // when open.
            root.contentDescription =
                "${if (row.collapsed) "Développer" else "Réduire"} le groupe ${row.group.name} · ${row.count} beacons"
            root.isFocusable = true
            root.setOnClickListener { onToggleGroup(row.group.id) }
        }
    }

    inner class Holder(private val binding: ItemBusinessBeaconBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ClientBeacon) {
            val context = binding.root.context
            binding.beaconName.text = item.name
            binding.beaconName.typeface = font(context, false, true)
            binding.beaconStatus.text = ClientBeaconPresentation.communication(context, item.communication)
            // RECENT uses success colors, OLD and NONE share the warning colors, and every other
            // communication value falls through to the offline colors.
            val (background, foreground) = when (item.communication) {
                BeaconCommunication.RECENT -> R.color.success_background to R.color.success
                BeaconCommunication.OLD, BeaconCommunication.NONE -> R.color.warning_background to R.color.warning
                else -> R.color.offline_background to R.color.offline
            }
            binding.beaconStatus.chipBackgroundColor =
                ColorStateList.valueOf(ContextCompat.getColor(context, background))
            binding.beaconStatus.setTextColor(ContextCompat.getColor(context, foreground))
            binding.beaconContext.text = ClientBeaconPresentation.subtitle(context, item)
            // A missing timestamp shows the client_beacon_no_date string; otherwise the instant is
            // shown in the device time zone as "BLE" followed by day/month and hours:minutes.
            val date = item.lastCommunicationAt?.let {
                "BLE " + DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.FRANCE)
                    .withZone(ZoneId.systemDefault()).format(it)
            } ?: context.getString(R.string.client_beacon_no_date)
            // The date always comes first, followed by whatever telemetry parts
            // ClientBeaconPresentation returns, all joined with " · ".
            binding.beaconMeta.text = (listOf(date) + ClientBeaconPresentation.telemetry(item))
                .joinToString(" · ")
            binding.root.setOnClickListener { onClick(item) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<BeaconListRow>() {
            // Identity by key lets DiffUtil keep, move or update a row in place, while equality
            // decides whether it must rebind. A row whose key matches but whose value differs is
            // rebound rather than removed and re-inserted.
            override fun areItemsTheSame(oldItem: BeaconListRow, newItem: BeaconListRow) =
                oldItem.key == newItem.key
            override fun areContentsTheSame(oldItem: BeaconListRow, newItem: BeaconListRow) =
                oldItem == newItem
        }
    }
}
