/*
 * Shows a bottom-sheet preview inside a CoordinatorLayout, either for one beacon (ID, last BLE
 * reception, last position time, estimated battery, temperature and an open button) or for a
 * cluster of beacons listed in a scrolling area. Both beacon() and group() clear the panel,
 * rebuild its children in the same order (handle, header, body), then call install(). install()
 * reattaches the panel with the BottomSheetBehavior and expands it. A layout listener reports the
 * panel's height through onHeightReady. Hiding the sheet by swipe and tapping the close button
 * both end in onClose.
 */
package com.garrolio.app.ui.records

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.garrolio.app.R
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.dashboard.DashboardTelemetry
import com.garrolio.app.ui.components.GeoUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class BeaconPreviewPanel @JvmOverloads constructor(
    context: Context,
    private val onClose: () -> Unit = {},
) : CoordinatorLayout(context) {
    private val panel = GeoUi.column(context).apply {
        background = GeoUi.shape(context, R.color.surface, 18, R.color.border)
        setPadding(dp(16), dp(8), dp(16), dp(12))
        elevation = dp(3).toFloat()
    }
    // skipCollapsed lets a downward drag go from expanded straight to hidden, and isFitToContents
    // makes the expanded height match the panel's content.
    private val behavior = BottomSheetBehavior<LinearLayout>().apply {
        isHideable = true
        skipCollapsed = true
        isFitToContents = true
    }
    // Starts at -1 so the first positive height is always reported. Later relayouts with an
    // unchanged height do not call onHeightReady again.
    private var reportedHeight = -1
    var onHeightReady: (Int) -> Unit = {}
    private var callback: BottomSheetBehavior.BottomSheetCallback? = null

    init {
        panel.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val height = view.height
            if (height > 0 && height != reportedHeight) {
                reportedHeight = height
                onHeightReady(height)
            }
        }
    }

    private fun install() {
        // Clears the container first so a repeated install does not add the same panel view twice.
        removeAllViews()
        addView(
            panel,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ).apply { behavior = this@BeaconPreviewPanel.behavior },
        )
        // A repeated install replaces the earlier callback, so hiding calls onClose once.
        callback?.let(behavior::removeBottomSheetCallback)
        callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the hidden state ends the preview; other states such as dragging or
                // settling are ignored.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) onClose()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        }.also(behavior::addBottomSheetCallback)
        // Posted to the message queue so the expand request runs after the panel has been
        // attached, not during this call.
        post { behavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    fun beacon(beacon: ClientBeacon, timezone: String?, actionLabel: String = "Ouvrir la fiche", onOpen: () -> Unit) {
        panel.removeAllViews()
        handle()
        header(beacon.name)
        panel.addView(GeoUi.text(context, "Beacon · ID ${beacon.publicId ?: "—"}", 11, color = R.color.text_secondary))
        // ZoneId.of throws on an unknown ID, so runCatching falls back to UTC. A null timezone
        // also uses UTC. For example, "Europe/Paris" gives local times, while an invalid ID shows
        // UTC times.
        val formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.FRANCE)
            .withZone(runCatching { ZoneId.of(timezone ?: "UTC") }.getOrDefault(ZoneId.of("UTC")))
        panel.addView(
            GeoUi.text(
                context,
                "BLE reçue · ${beacon.lastCommunicationAt?.let(formatter::format) ?: "—"}",
                12,
            ).apply { setPadding(0, dp(8), 0, 0) },
        )
        panel.addView(
            GeoUi.text(
                context,
                "Dernière position · ${beacon.lastKnownPosition?.detectedAt?.let(formatter::format) ?: "—"}",
                12,
            ).apply { setPadding(0, dp(4), 0, 0) },
        )

        val row = LinearLayout(context).apply { setPadding(0, dp(10), 0, dp(10)) }
        // Each value falls back to "—" when its reading is missing. Battery also shows "—" when
        // DashboardTelemetry.battery returns null. The French locale gives a decimal comma, so
        // 21.46 is shown as "21,5 °C".
        listOf(
            "Batterie (estimée)" to (DashboardTelemetry.battery(beacon.voltage?.value)?.let { "$it %" } ?: "—"),
            "Température" to (beacon.temperature?.let { "%.1f °C".format(Locale.FRANCE, it.value) } ?: "—"),
        ).forEach { (label, value) ->
            row.addView(
                GeoUi.column(row.context).apply {
                    addView(GeoUi.text(row.context, label, 11, color = R.color.text_secondary))
                    addView(GeoUi.text(row.context, value, 16, strong = true, color = R.color.text_heading))
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        panel.addView(row)
        panel.addView(
            GeoUi.button(context, actionLabel, R.drawable.ic_ui_chevron, true, onOpen).apply {
                id = R.id.recordPreviewOpen
                iconGravity = MaterialButton.ICON_GRAVITY_END
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)),
        )
        install()
    }

    // Passing a null onZoom omits the zoom button. The header shows the list size, for example "3
    // beacons regroupés".
    fun group(beacons: List<ClientBeacon>, onSelect: (ClientBeacon) -> Unit, onZoom: (() -> Unit)?) {
        panel.removeAllViews()
        handle()
        header("${beacons.size} beacons regroupés")
        val list = GeoUi.column(context)
        beacons.forEachIndexed { index, beacon ->
            if (index > 0) list.addView(GeoUi.divider(context))
            list.addView(
                RecordUi.relation(
                    context,
                    "Beacon · ID ${beacon.publicId ?: "—"}",
                    beacon.name,
                    R.drawable.ic_ui_radio,
                ) { onSelect(beacon) },
            )
        }
        // The fixed 190dp height makes long lists scroll inside the sheet instead of growing it.
        panel.addView(
            NestedScrollView(context).apply { addView(list) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(190)),
        )
        onZoom?.let { zoom ->
            panel.addView(
                GeoUi.button(context, "Agrandir la zone", R.drawable.ic_ui_target) { zoom() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)),
            )
        }
        install()
    }

    private fun header(title: String) {
        panel.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The title takes all remaining width, which pushes the close button to the end of the
            // row.
            addView(GeoUi.text(context, title, 16, strong = true, color = R.color.text_heading), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(GeoUi.iconButton(context, R.drawable.ic_ui_close, "Fermer l’aperçu", onClose))
        })
    }

    private fun handle() {
        // Draws a centered 32×3dp drag-handle bar above the header.
        panel.addView(
            View(context).apply {
                background = GeoUi.shape(context, R.color.text_muted, 2)
            },
            LinearLayout.LayoutParams(dp(32), dp(3)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(4)
            },
        )
    }

    private fun dp(value: Int) = GeoUi.dp(context, value)
}
