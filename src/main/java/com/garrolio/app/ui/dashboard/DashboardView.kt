/*
 * Renders an account dashboard inside a scroll view from a DashboardState. render compares each
 * new state with the last one. It either updates only the header refresh button or clears and
 * rebuilds one vertical column: header, fixed action buttons, warning notices, then one card per
 * widget id in the order the data lists them. KPI cards are paired into rows when the screen
 * allows. Presses go through replaceable callback properties, and at most one dialog is tracked at
 * a time; every opener dismisses the previous one, and a session change, beacon navigation or
 * detachment closes it.
 */
package com.garrolio.app.ui.dashboard

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.garrolio.app.R
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.GeographicFreshness
import com.garrolio.app.dashboard.ClientDashboard
import com.garrolio.app.dashboard.DashboardMetrics
import com.garrolio.app.dashboard.DashboardState
import com.garrolio.app.dashboard.DashboardTelemetry
import com.garrolio.app.ui.components.GeoUi
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A ScrollView whose only child is content. Every rebuild refills that column, so the scroll
 * container itself never changes.
 */
class DashboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {
    /**
     * The single child of the ScrollView. render empties and refills it, so anything shown must be
     * added to this column.
     */
    private val content = GeoUi.column(context)
    /**
     * The last state given to render. It drives the equality short-cut and the diff against the
     * previous state. zone() also reads it, so every formatted date uses this state's time zone.
     */
    private var rendered: DashboardState? = null
    /**
     * The one dialog currently tracked. Each opener dismisses it before replacing it, so two
     * dialogs from this view never stack.
     */
    private var dialog: AlertDialog? = null
    /**
     * Click handlers read these properties when the click happens rather than capturing the
     * lambda. A listener set after render therefore still takes effect. All of them default to
     * doing nothing.
     */
    private var onRefresh: () -> Unit = {}
    private var onSignIn: () -> Unit = {}
    private var onBeacon: (String) -> Unit = {}
    private var onLocateMaterial: () -> Unit = {}
    private var refreshButton: MaterialButton? = null
    private var onRelayAction: () -> Unit = {}
    /**
     * Created once and re-added to content on every full rebuild; removeAllViews detaches it
     * first. Its visibility and text, set through setRelayAction, therefore survive rebuilds.
     */
    private val relayActionButton = GeoUi.button(
        context,
        context.getString(R.string.scan_consent_allow),
        R.drawable.ic_ui_radio,
    ) { onRelayAction() }.apply {
        id = R.id.dashboardRelayAction
        minimumHeight = dp(48)
        visibility = GONE
    }

    init {
        // When content is shorter than the viewport it is stretched to fill it.
        isFillViewport = true
        content.setPadding(dp(16), dp(6), dp(16), dp(20))
        addView(content)
        // The first render of a default state builds the placeholder layout before any data
        // arrives.
        render(DashboardState())
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        onRefresh = listener
    }

    fun setOnSignInListener(listener: () -> Unit) {
        onSignIn = listener
    }

    fun setOnBeaconClickListener(listener: (String) -> Unit) {
        onBeacon = listener
    }

    fun setOnLocateMaterialListener(listener: () -> Unit) {
        onLocateMaterial = listener
    }

    fun setOnRelayActionListener(listener: () -> Unit) {
        onRelayAction = listener
    }

    /**
     * label is a string resource id. Null hides the button; any other value shows it and sets its
     * text from that resource. Hiding leaves the previous text in place.
     */
    fun setRelayAction(label: Int?) {
        relayActionButton.visibility = if (label == null) GONE else VISIBLE
        label?.let(relayActionButton::setText)
    }

    fun render(state: DashboardState) {
        // An equal state is ignored, which relies on DashboardState equality, so repeated
        // emissions of the same state do no work.
        if (state == rendered) return
        val previous = rendered
        // Set before any view is built, because the date helpers read the time zone from rendered.
        rendered = state
        // A different session, or the loss of data, closes any open dialog and clears the saved
        // search text. Search results from one session are therefore never restored under another.
        if (previous?.session != state.session || state.data == null) {
            dialog?.dismiss()
            dialog = null
            detectionQuery = ""
        }
        // Only a change in data or error forces a rebuild; a change in refreshing alone takes the
        // fast path below. When data is null the fast path is skipped, so a status change such as
        // LOADING to SIGN_IN_REQUIRED still rebuilds the placeholder.
        val layoutChanged = previous?.data != state.data || previous?.error != state.error
        if (!layoutChanged && state.data != null) {
            // Fast path: only the refresh button from the last rebuild is touched. While
            // refreshing or without a session it is disabled; while refreshing it is also dimmed
            // to 40 % opacity and given a matching spoken description.
            refreshButton?.apply {
                isEnabled = !state.refreshing && state.session != null
                alpha = if (state.refreshing) 0.4f else 1f
                contentDescription = if (state.refreshing) "Actualisation en cours" else "Actualiser"
            }
            return
        }

        // Full rebuild: every card is recreated, so view state inside the cards is lost. The only
        // exception is the detection search text held in detectionQuery.
        content.removeAllViews()
        val data = state.data
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(54)
        }
        header.addView(
            GeoUi.column(context).apply {
                addView(GeoUi.text(context, "Dashboard", 22, true, R.color.text_heading, true))
                addView(
                    GeoUi.text(
                        context,
                        data?.let { "Mis à jour ${date(it.metrics.asOf)}" }
                            ?: "Votre compte GeoBeacons",
                        11,
                        color = R.color.text_secondary,
                    ).apply { setPadding(0, dp(4), 0, 0) },
                )
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        refreshButton = GeoUi.iconButton(context, R.drawable.ic_ui_refresh, "Actualiser") {
            onRefresh()
        }.apply {
            id = R.id.dashboardRefresh
            // Refreshing also needs a session; without one the button stays disabled.
            isEnabled = !state.refreshing && state.session != null
        }
        header.addView(refreshButton)
        content.addView(header)
        val locate = GeoUi.button(
            context,
            context.getString(R.string.locate_material),
            R.drawable.ic_ui_pin,
            primary = true,
        ) { onLocateMaterial() }.apply {
            id = R.id.dashboardLocateMaterial
            minimumHeight = dp(48)
        }
        content.addView(
            locate,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(8)
                bottomMargin = dp(8)
            },
        )
        content.addView(
            relayActionButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Without data only a status message is shown, plus a sign-in button for SIGN_IN_REQUIRED
        // or a retry button for ERROR. The widget loop below is never reached.
        if (data == null) {
            // Any status other than the three named shows the error's message resource or, when
            // there is no error, a generic unavailable text.
            content.addView(GeoUi.text(context, when (state.status) {
                BeaconListStatus.SIGN_IN_REQUIRED -> "Connectez-vous à votre compte pour retrouver votre Dashboard."
                BeaconListStatus.CHECKING_ACCOUNT, BeaconListStatus.LOADING -> "Chargement du Dashboard…"
                else -> state.error?.let { context.getString(AccountMessages.error(it)) }
                    ?: "Dashboard indisponible."
            }, 14).apply { setPadding(0, dp(20), 0, dp(12)) })
            if (state.status == BeaconListStatus.SIGN_IN_REQUIRED) {
                content.addView(
                    GeoUi.button(context, "Se connecter", primary = true) { onSignIn() },
                    LinearLayout.LayoutParams(MATCH_PARENT, dp(48)),
                )
            }
            if (state.status == BeaconListStatus.ERROR) {
                content.addView(
                    GeoUi.button(context, "Réessayer", R.drawable.ic_ui_refresh) { onRefresh() },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        dp(48),
                    ),
                )
            }
            return
        }

        // An error arriving together with data means the earlier data is still shown, with a
        // warning notice above the widgets.
        state.error?.let { notice("Données conservées · ${context.getString(AccountMessages.error(it))}") }
        // Notices are added before the widget loop, so they always appear between the action
        // buttons and the first card.
        if (data.metrics.overview.completeness != BeaconCompleteness.COMPLETE) {
            notice("Localisations partiellement disponibles · — : valeur inconnue")
        }
        if (data.optionalErrors) {
            notice("Batteries des antennes ou préférences momentanément indisponibles.")
        }
        // Two columns need at least 340 dp of screen width and a font scale of 1.25 or less. For
        // example, 360 dp at scale 1.0 gives 2, while 320 dp, or 360 dp at scale 1.3, gives 1.
        val columns = if (resources.configuration.screenWidthDp >= 340 &&
            resources.configuration.fontScale <= 1.25f
        ) {
            2
        } else {
            1
        }
        // A manual index is used because a KPI row can consume two entries. With two columns,
        // widgets [kpi-hour, kpi-day, kpi-active, battery] give a row with hour and day, a row
        // with active alone, then the battery card.
        var index = 0
        while (index < data.widgets.size) {
            val widget = data.widgets[index]
            if (widget.startsWith("kpi-")) {
                // Consecutive KPI widgets share a row when two columns fit.
                val group = buildList {
                    add(widget)
                    // Only the immediately following widget can join the row, and only if it is
                    // also a KPI; a non-KPI widget between two KPIs leaves each KPI alone in its
                    // row.
                    if (columns == 2) data.widgets.getOrNull(index + 1)
                        ?.takeIf { it.startsWith("kpi-") }
                        ?.let(::add)
                }
                content.addView(
                    LinearLayout(context).apply {
                        gravity = Gravity.TOP
                        group.forEachIndexed { kpiIndex, kpiWidget ->
                            addView(
                                kpi(kpiWidget, data.metrics),
                                LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                                    // The second card in a row gets a start margin so the pair has
                                    // a gap. A lone card still takes the full width through its
                                    // weight of 1.
                                    if (kpiIndex > 0) marginStart = dp(10)
                                },
                            )
                        }
                    },
                    LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dp(10)
                    },
                )
                // Skips past every widget placed in this row, either one or two.
                index += group.size
            } else {
                content.addView(widget(widget, data))
                index++
            }
        }
        // With no widget ids at all, a single hint replaces the cards.
        if (data.widgets.isEmpty()) {
            content.addView(GeoUi.text(
                context,
                "Aucun widget affiché. Vous pouvez les réactiver depuis la webapp.",
                14,
            ))
        }
    }

    /**
     * Builds one KPI card from its widget id. Any id not listed falls back to the STALE band and
     * to the "Plus de 24 h" label, detail and colours. The returned surface is tagged with the id.
     */
    private fun kpi(id: String, metrics: DashboardMetrics): View {
        val band = when (id) {
            "kpi-hour" -> GeographicFreshness.HOUR
            "kpi-day" -> GeographicFreshness.DAY
            else -> GeographicFreshness.STALE
        }
        val label = when (id) {
            "kpi-hour" -> "Vu très récemment"
            "kpi-day" -> "Vu récemment"
            "kpi-active" -> "Beacons actifs"
            else -> "Plus de 24 h"
        }
        // kpi-active counts every beacon in the overview; the other ids ask DashboardTelemetry for
        // the count in their band. A null count is displayed as — and read out as Indisponible.
        val value = if (id == "kpi-active") metrics.overview.beacons.size
        else DashboardTelemetry.count(metrics, band)
        val detail = when (id) {
            "kpi-hour" -> "≤ 1 h"
            "kpi-day" -> "1 h à 24 h"
            "kpi-active" -> "Dans votre parc"
            else -> "Dernière position"
        }
        val tint = when (id) {
            "kpi-hour" -> R.color.success_background
            "kpi-day" -> R.color.warning_background
            "kpi-active" -> R.color.primary
            else -> R.color.surface_subtle
        }
        val foreground = when (id) {
            "kpi-hour" -> R.color.success
            "kpi-day" -> R.color.warning
            "kpi-active" -> R.color.surface
            else -> R.color.text_secondary
        }
        val row = LinearLayout(context).apply {
            minimumHeight = dp(96)
            setPadding(dp(8), dp(12), dp(8), dp(12))
            gravity = Gravity.TOP
            addView(GeoUi.iconTile(
                context,
                if (id == "kpi-active") R.drawable.ic_ui_radio else R.drawable.ic_ui_clock,
                tint,
                foreground,
                24,
            ))
            addView(
                GeoUi.column(context).apply {
                    setPadding(dp(8), 0, 0, 0)
                    addView(GeoUi.text(context, label, 11, true, R.color.text_heading))
                    addView(
                        GeoUi.text(context, value?.toString() ?: "—", 26, true, R.color.text_heading, true)
                            .apply { setPadding(0, dp(4), 0, 0) },
                    )
                    addView(
                        GeoUi.text(context, detail, 11, color = R.color.text_secondary)
                            .apply { setPadding(0, dp(3), 0, 0) },
                    )
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            // The whole card is read as one sentence (label, value, detail) instead of three
            // separate texts.
            contentDescription = "$label : ${value ?: "Indisponible"} · $detail"
        }
        return GeoUi.surface(context, row).apply { tag = id }
    }

    /**
     * Search text of the detections card. It is kept across rebuilds so the card returns with the
     * same filter, and it is cleared when the session changes or data goes away.
     */
    private var detectionQuery = ""

    /**
     * Builds one titled card for a non-KPI widget id. The detections id has no entry of its own in
     * the title and icon choices, so it gets the default ones. An id matched by none of the
     * branches below yields a card holding only its heading.
     */
    private fun widget(id: String, data: ClientDashboard): View {
        val metrics = data.metrics
        val beacons = metrics.overview.beacons
        val title = when (id) {
            "battery" -> "Batterie"
            "geofences" -> "Beacons dans les geofences"
            "freshness" -> "Fraîcheur des localisations"
            "temperature" -> "Température"
            else -> "Dernières localisations"
        }
        val icon = when (id) {
            "battery" -> R.drawable.ic_ui_battery
            "temperature" -> R.drawable.ic_ui_temperature
            "freshness" -> R.drawable.ic_ui_chart
            else -> R.drawable.ic_ui_pin
        }
        val body = GeoUi.column(context).apply { setPadding(dp(12), dp(8), dp(12), dp(10)) }
        val heading = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(36)
            addView(GeoUi.icon(context, icon, size = 19))
            addView(GeoUi.text(context, title, 15, true, R.color.text_heading).apply {
                setPadding(dp(8), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        body.addView(heading)

        when (id) {
            "detections" -> {
                val layout = TextInputLayout(
                    context,
                    null,
                    com.google.android.material.R.attr.textInputStyle,
                ).apply {
                    isHintEnabled = false
                    boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                    boxStrokeWidth = dp(1)
                    boxStrokeWidthFocused = dp(1)
                    setStartIconDrawable(R.drawable.ic_ui_search)
                    setBoxCornerRadii(dp(10).toFloat(), dp(10).toFloat(), dp(10).toFloat(), dp(10).toFloat())
                }
                val searchField = TextInputEditText(context).apply {
                    hint = "Rechercher un beacon"
                    background = null
                    textSize = 13f
                    typeface = GeoUi.font(context)
                    isSingleLine = true
                    inputType = InputType.TYPE_CLASS_TEXT
                    setPadding(0, 0, dp(8), 0)
                }
                layout.addView(searchField, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
                val results = GeoUi.column(context)
                // Rebuilds only the result list for a query. It matches the name
                // case-insensitively as a substring, puts the most recently located beacons first,
                // and shows at most 20 rows; an empty query matches every beacon. For example, 35
                // matches show 20 rows followed by a note giving the total of 35.
                fun populate(query: String) {
                    results.removeAllViews()
                    val matches = beacons
                        .filter { it.name.contains(query, ignoreCase = true) }
                        .sortedByDescending { it.lastLocationAt }
                    matches.take(20).forEachIndexed { rowIndex, beacon ->
                        if (rowIndex > 0) results.addView(GeoUi.divider(context))
                        // The freshness band is computed per beacon, so the label in each row can
                        // differ from the KPI totals only if telemetry classifies them
                        // differently.
                        val band = DashboardTelemetry.freshness(beacon, metrics)
                        results.addView(
                            GeoUi.listRow(
                                context,
                                beacon.name,
                                "${freshnessLabel(band)} · ${shortDate(beacon.lastLocationAt)}",
                                "BLE ${shortDate(beacon.lastCommunicationAt)} · " +
                                    "${DashboardTelemetry.battery(beacon.voltage?.value)?.let { "$it % estimés" } ?: "—"} · " +
                                    (beacon.temperature?.value?.let { "${number(it)} °C" } ?: "—"),
                                beacon.bleSourceLabel,
                                R.drawable.ic_ui_pin,
                            ) { openBeacon(beacon.id) },
                        )
                    }
                    if (matches.isEmpty()) results.addView(GeoUi.text(context, "Aucun résultat", 13))
                    if (matches.size > 20) results.addView(
                        GeoUi.text(
                            context,
                            "20 premières lignes sur ${matches.size} · Affinez la recherche",
                            11,
                            color = R.color.text_secondary,
                        ),
                    )
                }
                body.addView(layout, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply {
                    bottomMargin = dp(8)
                })
                body.addView(results)
                // The saved text is restored before the watcher is attached, so restoring it does
                // not trigger populate. The explicit populate call below then draws the initial
                // results exactly once.
                searchField.apply {
                    setText(detectionQuery)
                    addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Each edit saves the text so a later rebuild restores it, then
                            // redraws only the results list, not the whole dashboard.
                            detectionQuery = s?.toString().orEmpty()
                            populate(detectionQuery)
                        }
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    })
                }
                populate(detectionQuery)
            }
            "battery" -> {
                // Beacon rows carry their id, so they open the beacon when clicked. The voltage is
                // shown with two decimals in French format; for example 3.0 becomes "3,00 V".
                val beaconBatteries = beacons.map { Battery(
                    it.name,
                    DashboardTelemetry.battery(it.voltage?.value),
                    "Beacon · Estimation" + (it.voltage?.value?.let { v ->
                        " · ${String.format(Locale.FRANCE, "%.2f", v)} V"
                    } ?: ""),
                    it.voltage?.measuredAt,
                    it.id,
                ) }
                // Gateway rows have no id, so they are not clickable. A null gateway list simply
                // adds no rows.
                val gatewayBatteries = data.gateways.orEmpty().map {
                    Battery(it.name, it.percent, "Antenne · Niveau reçu", it.measuredAt, null)
                }
                measurements(
                    body,
                    heading,
                    title,
                    (beaconBatteries + gatewayBatteries)
                        .sortedWith(
                            compareBy<Battery> { it.percent ?: 101 }
                                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
                        )
                        .map { MeasurementRow(
                            it.name,
                            it.percent?.let { value -> "$value %" } ?: "—",
                            "${it.detail} · ${shortDate(it.at)}",
                            "${it.detail}\nMesuré le ${it.at?.let(::date) ?: "—"}",
                            when {
                                it.percent == null -> R.color.text_secondary
                                it.percent < 20 -> R.color.danger
                                it.percent < 50 -> R.color.warning
                                else -> R.color.success
                            },
                            it.id,
                        ) },
                    R.id.dashboardBatteryAll,
                    R.drawable.ic_ui_battery,
                )
            }
            "temperature" -> {
                measurements(
                    body,
                    heading,
                    title,
                    beacons.sortedWith(DashboardTelemetry.temperatureOrder).map { MeasurementRow(
                        it.name,
                        it.temperature?.value?.let { value -> "${number(value)} °C" } ?: "—",
                        "Mesuré le ${shortDate(it.temperature?.measuredAt)}",
                        "Mesuré le ${it.temperature?.measuredAt?.let(::date) ?: "—"}",
                        if (DashboardTelemetry.temperatureRank(it.temperature?.value) < 2) {
                            R.color.warning
                        } else {
                            R.color.text_heading
                        },
                        it.id,
                    ) },
                    R.id.dashboardTemperatureAll,
                    R.drawable.ic_ui_temperature,
                )
                // The summary uses only beacons with a reading and is omitted when none have one.
                // Values are shown with one decimal in French format.
                val temperatures = beacons.mapNotNull { it.temperature?.value }
                if (temperatures.isNotEmpty()) {
                    body.addView(GeoUi.text(
                        context,
                        "Moy. ${number(temperatures.average())}° · Min. " +
                            "${number(temperatures.min())}° · Max. ${number(temperatures.max())}°",
                        11,
                        color = R.color.text_secondary,
                    ).apply { setPadding(0, dp(6), 0, 0) })
                }
            }
            "freshness" -> {
                // The order of this list must match FreshnessDonut.colors, because the legend dot
                // at position i takes colour i.
                val bands = listOf(
                    GeographicFreshness.HOUR to "≤ 1 h",
                    GeographicFreshness.DAY to "1 h à 24 h",
                    GeographicFreshness.STALE to "> 24 h",
                    GeographicFreshness.NEVER to "Jamais localisé",
                )
                // A null count is drawn as 0 in the donut, whose total is the full beacon count,
                // but its legend line is left out entirely.
                val counts = bands.map { DashboardTelemetry.count(metrics, it.first) }
                body.addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        FreshnessDonut(context, counts.map { it ?: 0 }, beacons.size),
                        LinearLayout.LayoutParams(dp(124), dp(142)),
                    )
                    addView(GeoUi.column(context).apply {
                        bands.forEachIndexed { index, band ->
                            if (counts[index] == null) return@forEachIndexed
                            addView(LinearLayout(context).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                setPadding(dp(4), dp(6), 0, dp(6))
                                addView(View(context).apply {
                                    background = GradientDrawable().apply {
                                        shape = GradientDrawable.OVAL
                                        setColor(FreshnessDonut.colors[index])
                                    }
                                }, LinearLayout.LayoutParams(dp(7), dp(7)).apply {
                                    marginEnd = dp(7)
                                })
                                addView(
                                    GeoUi.text(context, band.second, 12, color = R.color.text_secondary),
                                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
                                )
                                addView(GeoUi.text(
                                    context,
                                    counts[index].toString(),
                                    13,
                                    true,
                                    R.color.text_heading,
                                ))
                            })
                        }
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                })
            }
            "geofences" -> {
                body.addView(GeoUi.text(context, "Dernières positions connues", 11, color = R.color.text_secondary)
                    .apply { setPadding(0, 0, 0, dp(8)) })
                // Null and empty lists get different messages: null means the zones could not be
                // loaded, and empty means none exist. The loop below then adds nothing in either
                // case.
                val values = metrics.geofences
                if (values.isNullOrEmpty()) body.addView(
                    GeoUi.text(
                        context,
                        if (values == null) "Zones momentanément indisponibles" else "Aucune geofence créée.",
                        13,
                    ),
                )
                // The bar scale is the largest zone count, but never less than 1, so a bar's
                // maximum is never 0. Counts [5, 2] give a max of 5; counts [0] give 1.
                val max = values.orEmpty().maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
                // Zones are listed largest first.
                values.orEmpty().sortedByDescending { it.count }.forEach { zone ->
                    val row = LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = dp(40)
                        isClickable = true
                        isFocusable = true
                        addView(GeoUi.text(context, zone.name, 12).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                            this.max = max
                            progress = zone.count
                            progressTintList = ColorStateList.valueOf(GeoUi.color(context, R.color.primary))
                            progressBackgroundTintList = ColorStateList.valueOf(GeoUi.color(context, R.color.surface_subtle))
                        }, LinearLayout.LayoutParams(dp(72), dp(6)).apply {
                            marginStart = dp(8)
                            marginEnd = dp(8)
                        })
                        addView(GeoUi.text(context, zone.count.toString(), 13, true, R.color.text_heading))
                        contentDescription = "${zone.name} : ${zone.count} beacons · Consulter"
                        // Opens a dialog listing the zone's beacon names one per line, or a
                        // fallback text when there are none, after dismissing any dialog already
                        // tracked.
                        setOnClickListener {
                            dialog?.dismiss()
                            dialog = MaterialAlertDialogBuilder(context)
                                .setTitle(zone.name)
                                .setMessage(zone.beacons.joinToString("\n") { id -> metrics.overview.beacons.find { it.id == id }?.name ?: id }.ifEmpty { "Aucun beacon dans cette geofence." })
                                .setPositiveButton("Fermer", null)
                                .show()
                        }
                    }
                    body.addView(row)
                }
            }
        }
        return GeoUi.surface(context, body, 12).apply { tag = id }
    }

    /**
     * One line of the battery card, used for both beacons and gateways. id is null for gateways,
     * and the resulting row is then not clickable.
     */
    private data class Battery(
        val name: String,
        val percent: Int?,
        val detail: String,
        val at: java.time.Instant?,
        val id: String?,
    )
    /**
     * detail is the short text shown inline; fullDetail appears in the full-list dialog and is
     * always used for the spoken description. A non-null beaconId makes the row clickable.
     */
    private data class MeasurementRow(
        val name: String,
        val value: String,
        val detail: String,
        val fullDetail: String,
        val color: Int,
        val beaconId: String? = null,
    )

    /**
     * Fills a card with at most two inline rows. When there are more, it adds a heading button
     * that opens a dialog with every row in full form. For example, 5 rows show 2 inline plus
     * "Voir tout (5)".
     */
    private fun measurements(
        body: LinearLayout,
        heading: LinearLayout,
        title: String,
        rows: List<MeasurementRow>,
        buttonId: Int,
        icon: Int,
    ) {
        if (rows.size > 2) {
            heading.addView(
                GeoUi.button(context, "Voir tout (${rows.size})", R.drawable.ic_ui_chevron) {
                    // Dismisses any open dialog before building the full list.
                    dialog?.dismiss()
                    val list = GeoUi.column(context).apply {
                        setPadding(dp(16), 0, dp(16), dp(12))
                        rows.forEachIndexed { index, row ->
                            if (index > 0) addView(GeoUi.divider(context))
                            addView(measurementRow(row, icon, complete = true))
                        }
                    }
                    // The dialog's content is built at click time from the rows captured during
                    // this rebuild, so it reflects the data of the last full render.
                    dialog = GeoUi.dialog(context, title, list)
                }.apply {
                    id = buttonId
                    textSize = 11f
                    iconSize = dp(14)
                    iconPadding = dp(3)
                    iconGravity = MaterialButton.ICON_GRAVITY_END
                    setPadding(dp(4), 0, 0, 0)
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)),
            )
        }
        rows.take(2).forEachIndexed { index, row ->
            if (index > 0) body.addView(GeoUi.divider(context))
            body.addView(measurementRow(row, icon, complete = false))
        }
        /**
         * An empty list shows a placeholder instead of rows, and no button is added because the
         * size test above failed.
         */
        if (rows.isEmpty()) body.addView(GeoUi.text(context, "Aucune mesure disponible", 13))
    }

    /**
     * complete selects the dialog form: up to 3 name lines and fullDetail, instead of 1 ellipsized
     * line and the short detail. The icon and the value text share the row's colour.
     */
    private fun measurementRow(row: MeasurementRow, icon: Int, complete: Boolean): View =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(54)
            setPadding(0, dp(8), 0, dp(8))
            addView(GeoUi.icon(context, icon, row.color, 17))
            addView(GeoUi.column(context).apply {
                setPadding(dp(8), 0, dp(6), 0)
                addView(GeoUi.text(context, row.name, 13, true, R.color.text_heading).apply {
                    maxLines = if (complete) 3 else 1
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(GeoUi.text(
                    context,
                    if (complete) row.fullDetail else row.detail,
                    11,
                    color = R.color.text_secondary,
                ).apply { setPadding(0, dp(4), 0, 0) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(GeoUi.text(context, row.value, 14, true, row.color))
            contentDescription = "${row.name} · ${row.value} · ${row.fullDetail}"
            row.beaconId?.let { beaconId ->
                isClickable = true
                isFocusable = true
                setOnClickListener { openBeacon(beaconId) }
            }
        }

    /**
     * The tracked dialog is closed before the callback runs, so navigation never leaves a dialog
     * open over the next screen.
     */
    private fun openBeacon(beaconId: String) {
        dialog?.dismiss()
        dialog = null
        onBeacon(beaconId)
    }

    /**
     * Notices are appended in call order at the current end of content. render calls this before
     * adding widgets, so the notices sit above the cards.
     */
    private fun notice(message: String) {
        content.addView(GeoUi.text(context, message, 12, color = R.color.warning)
            .apply { setPadding(0, dp(6), 0, dp(6)) })
    }

    /**
     * The rendered state's timezone, or UTC when it is null; an id that ZoneId.of rejects also
     * falls back to UTC instead of throwing.
     */
    private fun zone(): ZoneId = runCatching { ZoneId.of(rendered?.timezone ?: "UTC") }
        .getOrDefault(ZoneId.of("UTC"))

    /**
     * Full day/month/year and 24-hour time in the dashboard's zone; for example an instant at noon
     * UTC with zone UTC gives a time of 12:00.
     */
    private fun date(value: java.time.Instant): String =
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE).withZone(zone()).format(value)

    /**
     * Same zone but without the year; a null instant gives —.
     */
    private fun shortDate(value: java.time.Instant?): String = value?.let {
        DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.FRANCE).withZone(zone()).format(it)
    } ?: "—"

    /**
     * One decimal in the French locale, so the separator is a comma; for example 21.46 gives
     * "21,5".
     */
    private fun number(value: Double): String = String.format(Locale.FRANCE, "%.1f", value)
    private fun dp(value: Int) = GeoUi.dp(context, value)
    override fun onDetachedFromWindow() {
        // Closes the tracked dialog when the view leaves the window, so no dialog outlives it.
        dialog?.dismiss()
        dialog = null
        super.onDetachedFromWindow()
    }
}

/*
 * Maps each GeographicFreshness value to a French dashboard label; the when is exhaustive, so a
 * new enum value needs its own branch here.
 */
fun freshnessLabel(value: GeographicFreshness): String = when (value) {
    GeographicFreshness.HOUR -> "Vu très récemment"
    GeographicFreshness.DAY -> "Vu récemment"
    GeographicFreshness.STALE -> "Plus de 24 h"
    GeographicFreshness.NEVER -> "Jamais détecté"
    GeographicFreshness.UNKNOWN -> "Indéterminé"
}
