/*
 * Shows live BLE scan devices in a RecyclerView list. Each row shows the device name, an
 * identification badge, the MAC, signal bars and how long ago it was last seen. Rows are matched
 * by MAC through DeviceDiff, and their stable ids are also derived from the MAC. One shared
 * nowMillis clock drives every age label. tick() moves that clock forward and sends a time
 * payload, so only the last-seen line and the stale dimming are redrawn. New or changed devices
 * get a full bind. Row clicks pass the bound device to the caller's callback.
 */
package com.garrolio.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.garrolio.app.R
import com.garrolio.app.databinding.ItemBeaconBinding
import com.garrolio.app.model.LiveScanDevice
import kotlin.math.roundToInt

class BeaconAdapter(
    private val onDeviceClick: (LiveScanDevice) -> Unit,
) : ListAdapter<LiveScanDevice, BeaconAdapter.BeaconViewHolder>(DeviceDiff) {

    /**
     * Every row's age is measured against this value. Only tick() replaces it, so the labels stay
     * fixed between ticks.
     */
    private var nowMillis: Long = System.currentTimeMillis()

    init {
        // Stable ids let RecyclerView keep each row's holder across list updates. This relies on
        // getItemId giving each MAC its own id.
        setHasStableIds(true)
    }

    /**
     * Advances relative elapsed-time labels without rewriting scan-derived content.
     */
    fun tick(now: Long = System.currentTimeMillis()) {
        nowMillis = now
        if (itemCount > 0) {
            // This partial payload goes to the three-argument onBindViewHolder. That overload
            // refreshes only the time line instead of rebinding the whole row.
            notifyItemRangeChanged(0, itemCount, PAYLOAD_TIME)
        }
    }

    override fun getItemId(position: Int): Long {
        // Separators are removed, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which parses in
        // base 16 to a 48-bit Long. If parsing fails, the id falls back to the string hash.
        val mac = getItem(position).mac.filter(Char::isLetterOrDigit)
        return mac.toLongOrNull(16) ?: getItem(position).mac.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeaconViewHolder {
        val binding = ItemBeaconBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BeaconViewHolder(binding, onDeviceClick)
    }

    override fun onBindViewHolder(holder: BeaconViewHolder, position: Int) {
        holder.bind(getItem(position), nowMillis)
    }

    override fun onBindViewHolder(
        holder: BeaconViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // A payload list holding the time marker takes the light path. Any other list, including
        // the empty one used for full binds, goes to super, which calls the two-argument overload.
        if (PAYLOAD_TIME in payloads) {
            holder.bindRelativeTime(getItem(position), nowMillis)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    class BeaconViewHolder(
        private val binding: ItemBeaconBinding,
        private val onDeviceClick: (LiveScanDevice) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(device: LiveScanDevice, nowMillis: Long) {
            val context = binding.root.context

            // The name falls back in order: a non-blank name, then the first 24 characters of the
            // technical identifier, then a generic label.
            binding.tvName.text = device.name?.takeIf(String::isNotBlank)
                ?: device.technicalIdentifier?.take(24)
                ?: "Appareil BLE"

            if (device.isIdentified) {
                binding.tvIdentificationStatus.text = "Identifié"
                binding.tvIdentificationStatus.setTextColor(ContextCompat.getColor(context, R.color.identified_text))
                binding.tvIdentificationStatus.setBackgroundResource(R.drawable.bg_badge_identified)
                // Null parts are dropped, so a device with no beacon type shows only its
                // identifier.
                binding.tvIdentifier.text = listOfNotNull(
                    device.beaconType,
                    device.technicalIdentifier,
                ).joinToString(" · ")
            } else {
                binding.tvIdentificationStatus.text = "Non identifié"
                binding.tvIdentificationStatus.setTextColor(ContextCompat.getColor(context, R.color.unknown_text))
                binding.tvIdentificationStatus.setBackgroundResource(R.drawable.bg_badge_unknown)
                binding.tvIdentifier.text = "Publicité BLE non reconnue"
            }

            binding.tvMac.text = device.mac
            binding.tvSignal.text = signalLabel(device.displayRssi)
            bindRelativeTime(device, nowMillis)

            // The listener captures the device passed to this bind. Each rebind replaces it, so a
            // click reports the data bound most recently.
            binding.root.setOnClickListener { onDeviceClick(device) }
        }

        fun bindRelativeTime(device: LiveScanDevice, nowMillis: Long) {
            // The age is clamped at zero, so a lastSeen later than nowMillis reads as "just now".
            // Example: a 45,500 ms gap gives 45 s.
            val ageSeconds = ((nowMillis - device.lastSeenMillis).coerceAtLeast(0L)) / 1000L
            // Only the relative clock is refreshed here; the signal is set in bind().
            binding.tvLastSeen.text = "${relativeSeenLabel(ageSeconds)} · ${device.detectionCount} détection(s)"

            // Rows at 30 s or older fade to 0.64 alpha. Because bind() also calls this method, a
            // full bind resets the alpha too.
            val stale = ageSeconds >= STALE_AFTER_SECONDS
            binding.root.alpha = if (stale) 0.64f else 1.0f
        }

        private fun signalLabel(rssi: Double?): String {
            if (rssi == null) return "Signal indisponible"
            // The thresholds compare the rounded value. For example, -55.4 rounds to -55 and shows
            // four bars, while -85.6 rounds to -86 and shows one.
            val rounded = rssi.roundToInt()
            val bars = when {
                rounded >= -55 -> "▂▄▆█"
                rounded >= -70 -> "▂▄▆"
                rounded >= -85 -> "▂▄"
                else -> "▂"
            }
            return "$bars  $rounded dBm"
        }

        private fun relativeSeenLabel(seconds: Long): String = when {
            seconds < 2 -> "Vu à l'instant"
            // Integer division truncates, so 125 s shows "2 min" and 7,199 s shows "1 h".
            seconds < 60 -> "Vu il y a ${seconds}s"
            seconds < 3_600 -> "Vu il y a ${seconds / 60} min"
            else -> "Vu il y a ${seconds / 3_600} h"
        }
    }

    private object DeviceDiff : DiffUtil.ItemCallback<LiveScanDevice>() {
        /**
         * Rows are matched by MAC alone. A content difference under equals triggers a full bind,
         * which also refreshes the age.
         */
        override fun areItemsTheSame(oldItem: LiveScanDevice, newItem: LiveScanDevice): Boolean =
            oldItem.mac == newItem.mac

        override fun areContentsTheSame(oldItem: LiveScanDevice, newItem: LiveScanDevice): Boolean =
            oldItem == newItem
    }

    private companion object {
        const val PAYLOAD_TIME = "relative-time"
        const val STALE_AFTER_SECONDS = 30L
    }
}
