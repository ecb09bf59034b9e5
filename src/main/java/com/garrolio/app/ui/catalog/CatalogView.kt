/*
 * Shows one screen for browsing an account's catalogue: site, material and gateway lists and their
 * detail pages, with search, filters, paging and an optional map. The host pushes a CatalogState
 * through render(), which syncs the header, search text and notice, then calls renderBody() to
 * rebuild the list, detail or map area. User actions either change local view state (site filters,
 * gateway and inventory status, per-key search text, local page) and re-render, or go out through
 * the on* callbacks. Material search, filters and paging go only through onNavigate with a new
 * CatalogKey. Any local state tied to the old key or session is reset when the key or session
 * changes.
 */
package com.garrolio.app.ui.catalog

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.garrolio.app.R
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.GeoMapMarker
import com.garrolio.app.beacons.GeoMapZone
import com.garrolio.app.catalog.CatalogData
import com.garrolio.app.catalog.CatalogFilters
import com.garrolio.app.catalog.CatalogKey
import com.garrolio.app.catalog.CatalogState
import com.garrolio.app.catalog.ClientGateway
import com.garrolio.app.catalog.ClientMaterial
import com.garrolio.app.catalog.SiteFilters
import com.garrolio.app.catalog.SiteInventoryItem
import com.garrolio.app.ui.beacons.BeaconMapView
import com.garrolio.app.ui.beacons.ClientBeaconPresentation
import com.garrolio.app.ui.components.GeoUi
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class CatalogView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Last state given to render(); renderBody() and the helpers read key, data, status and
     * timezone from it rather than taking parameters.
     */
    private var state: CatalogState = CatalogState()
    /**
     * Search text for keys filtered on the device, one entry per CatalogKey, so a list keeps its
     * search when the user opens a detail and comes back. Material list searches live in the key's
     * query instead and are never stored here.
     */
    private val queries = mutableMapOf<CatalogKey, String>()
    private var siteFilters = SiteFilters()
    /**
     * "ALL" means no filter, both here and in inventoryStatus; activeFilterCount() counts any
     * other value as one active filter.
     */
    private var gatewayStatus = "ALL"
    private var inventoryStatus = "ALL"
    /**
     * 1-based page for lists paged on the device, 20 rows per page; localRows() clamps it to the
     * real page count.
     */
    private var localPage = 1
    /**
     * Factory renderMap() calls the first time a map is needed; the result is kept in map until
     * clearMap() disposes it.
     */
    internal var createMap: () -> BeaconMapView = { BeaconMapView(context) }
    private var map: BeaconMapView? = null

    /**
     * The Boolean is named Replace as declared. The search watcher passes true, and every button,
     * filter and page action passes false.
     */
    var onNavigate: (CatalogKey, replace: Boolean) -> Unit = { _, _ -> }
    var onRefresh: () -> Unit = {}
    var onSignIn: () -> Unit = {}
    var onBeacon: (String) -> Unit = {}
    var onCreateMaterial: () -> Unit = {}
    var onLocateMaterial: (String) -> Unit = {}

    /**
     * Goes back to the list that owns the current key (key.root()); the button is only visible on
     * detail keys.
     */
    private val back = GeoUi.button(context, "Retour", R.drawable.ic_ui_back) {
        onNavigate(state.key.root(), false)
    }.apply {
        id = R.id.catalogBack
    }
    private val refresh = GeoUi.iconButton(context, R.drawable.ic_ui_refresh, "Actualiser") { onRefresh() }.apply {
        id = R.id.catalogRefresh
    }
    private val newMaterial = GeoUi.button(context, "Nouveau", R.drawable.ic_ui_plus, true) {
        onCreateMaterial()
    }.apply {
        id = R.id.catalogNewMaterial
        contentDescription = "Nouveau matériel"
        textSize = 12f
        iconSize = dp(16)
        minimumWidth = dp(48)
        // At large font scales the label is dropped so the button shows only its icon;
        // contentDescription still names the action.
        if (resources.configuration.fontScale > 1.25f) text = ""
    }
    private val title = GeoUi.text(context, "", 22, true, R.color.text_heading, true).apply {
        id = R.id.catalogTitle
    }
    private val summary = GeoUi.text(context, "", 12, false, R.color.text_secondary, false).apply {
        id = R.id.catalogSummary
    }
    private val metrics = GeoUi.column(context).apply {
        id = R.id.catalogMetrics
    }
    private val notice = GeoUi.text(context, "", 11, false, R.color.text_secondary, false).apply {
        id = R.id.catalogNotice
        // Polite live region, so screen readers announce error and freshness notices when render()
        // changes them.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val search = TextInputEditText(context).apply {
        id = R.id.catalogSearch
        setSingleLine()
        textSize = 13f
        typeface = GeoUi.font(context)
        inputType = InputType.TYPE_CLASS_TEXT
        hint = "Rechercher"
        background = null
        setPadding(0, 0, dp(8), 0)
    }
    /**
     * Wraps the search field built above. The layout's own hint is off because the hint is set on
     * the edit text and changed per key in render(). The clear-text end icon empties the field,
     * which fires the text watcher like any other edit.
     */
    private val searchBox = TextInputLayout(
        context, null, com.google.android.material.R.attr.textInputStyle,
    ).apply {
        isHintEnabled = false
        boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        setBoxBackgroundColor(GeoUi.color(context, R.color.surface))
        setBoxCornerRadii(dp(10).toFloat(), dp(10).toFloat(), dp(10).toFloat(), dp(10).toFloat())
        setBoxStrokeWidth(dp(1))
        setBoxStrokeWidthFocused(dp(1))
        setStartIconDrawable(R.drawable.ic_ui_search)
        setStartIconTintList(ColorStateList.valueOf(GeoUi.color(context, R.color.text_secondary)))
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
    }
    private val filters = GeoUi.button(context, "Filtres", R.drawable.ic_ui_filter) {
        chooseFilters()
    }.apply {
        id = R.id.catalogFilters
        backgroundTintList = ColorStateList.valueOf(GeoUi.color(context, R.color.surface))
        strokeWidth = dp(1)
        strokeColor = ColorStateList.valueOf(GeoUi.color(context, R.color.border))
        textSize = 12f
        iconSize = dp(16)
        iconPadding = dp(4)
        setPadding(dp(8), 0, dp(8), 0)
    }
    private val mapToggle = GeoUi.button(context, "Carte", R.drawable.ic_ui_pin) {
        // Switches between list or detail and the map, then rebuilds only the body; the header is
        // left alone.
        mapMode = !mapMode
        renderBody()
    }.apply {
        id = R.id.catalogMapToggle
    }
    private val searchRow = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
    }
    private val summaryRow = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(32)
    }
    private val body = FrameLayout(context).apply { id = R.id.catalogBody }
    /**
     * Set by setActive(); renderMap() passes it to the map so the map only runs while the screen
     * is active.
     */
    private var active = false
    private var mapMode = false
    private var historyExpanded = false
    private var chooser: AlertDialog? = null
    private var details: AlertDialog? = null

    // Set while the search field is filled from the state, so the watcher ignores that change.
    private var bindingQuery = false

    /**
     * Builds a fixed header (back, title row, metrics, notice, search row, summary row) above a
     * body that takes the remaining height. The watcher is attached after the views exist. The
     * first render() uses the default state; previous and current are then the same object, so
     * nothing is reset, and the body is still built unless that default already holds data.
     */
    init {
        orientation = VERTICAL
        val header = GeoUi.column(context).apply {
            setPadding(dp(16), dp(6), dp(16), 0)
            addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(48)
                addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(newMaterial, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
                addView(refresh)
            })
            addView(metrics, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
                bottomMargin = dp(8)
            })
            addView(notice, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
            searchRow.addView(
                searchBox,
                LayoutParams(0, dp(48), 1f),
            )
            searchRow.addView(
                filters,
                LayoutParams(dp(100), dp(48)).apply { marginStart = dp(8) },
            )
            addView(searchRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
                bottomMargin = dp(4)
            })
            summaryRow.addView(
                summary,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            summaryRow.addView(
                mapToggle,
                LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)),
            )
            addView(summaryRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
        }
        addView(header)
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                // Edits from render() set bindingQuery, so filling the field from state never
                // navigates or resets the page.
                if (bindingQuery) return
                // Any new search text starts the on-device list again at page 1.
                localPage = 1
                val value = editable?.toString().orEmpty()
                // Material lists send the search to the key's query with page 1 and replace true.
                // Every other key stores the text in queries and refilters on the device without
                // leaving the screen.
                state.key.let { key ->
                    if (key is CatalogKey.Materials) onNavigate(key.copy(query = key.query.copy(search = value, page = 1)), true)
                    else { queries[key] = value; renderBody() }
                }
            }
        })
        render(state)
    }

    /**
     * The map runs only if the screen is active and the map is the shown body; on a list the map
     * stays idle even when active is true.
     */
    fun setActive(value: Boolean) {
        active = value
        map?.setActive(value && mapMode)
    }

    /**
     * Compares the new state with the previous one before storing it, since the resets below
     * depend on what changed. The body is rebuilt unless the same non-null data object is shown
     * again for the same key and session.
     */
    fun render(value: CatalogState) {
        val previous = state
        // A new session drops every local choice, dialog and the map, so nothing from one account
        // is carried into the next.
        if (state.session != value.session) {
            queries.clear(); siteFilters = SiteFilters(); gatewayStatus = "ALL"; inventoryStatus = "ALL"
            localPage = 1; mapMode = false; historyExpanded = false
            dismissDialogs(); clearMap()
        }
        // A new key resets the page, map mode, history expansion and inventory status. Per-key
        // searches, site filters and the gateway status are kept, so returning to a list restores
        // them.
        if (state.key != value.key) {
            localPage = 1; mapMode = false; historyExpanded = false
            inventoryStatus = "ALL"; clearMap(); dismissDialogs()
        }
        state = value
        val data = value.data
        // An open inventory detail dialog is closed as soon as there is no data or the status is
        // no longer READY.
        if (data == null || value.status != BeaconListStatus.READY) details?.dismiss().also { details = null }
        back.visibility = if (value.key.isDetail) VISIBLE else GONE
        back.text = when (value.key.root()) {
            CatalogKey.Sites -> "Sites"
            CatalogKey.Gateways -> "Gateways"
            else -> "Matériels"
        }
        back.contentDescription = "Retour · ${back.text}"
        refresh.isEnabled = value.session != null && !value.refreshing
        refresh.contentDescription = if (value.refreshing) "Actualisation en cours" else "Actualiser"
        refresh.alpha = if (value.refreshing) .4f else 1f
        // "Nouveau" appears only on the material list, only when the loaded data allows
        // management, and only when the status is READY. It is disabled while refreshing or when
        // an error is set.
        newMaterial.visibility = if (value.key is CatalogKey.Materials && (value.data as? CatalogData.Materials)?.canManage == true && value.status == BeaconListStatus.READY) VISIBLE else GONE
        newMaterial.isEnabled = value.error == null && !value.refreshing
        // Detail pages take their title from the loaded item's name. While the item is not loaded,
        // the title falls back to the name of the list the key belongs to.
        title.text = when (val current = value.data) {
            is CatalogData.Site -> current.site.name
            is CatalogData.Material -> current.material.name
            is CatalogData.Gateway -> current.gateway.name
            else -> when (value.key) {
                CatalogKey.Sites, is CatalogKey.Site -> "Sites"
                CatalogKey.Gateways, is CatalogKey.Gateway -> "Gateways"
                else -> "Matériels"
            }
        }
        // Search shows on every list and on the site detail, where it filters inventory rows. When
        // hidden, focus and the soft keyboard are removed so the keyboard does not stay over a
        // page with no field.
        val showSearch = !value.key.isDetail || value.key is CatalogKey.Site
        searchRow.visibility = if (showSearch) VISIBLE else GONE
        if (!showSearch) {
            search.clearFocus()
            val inputMethods = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethods.hideSoftInputFromWindow(windowToken, 0)
        }
        val materialList = value.key is CatalogKey.Materials
        search.hint = if (materialList) context.getString(R.string.material_search_hint) else "Rechercher"
        search.contentDescription = when (value.key) {
            is CatalogKey.Materials -> context.getString(R.string.material_search_hint)
            CatalogKey.Gateways -> "Rechercher un nom, un ID, un IMEI ou un site"
            else -> "Rechercher"
        }
        // The expected text comes from the key's query for material lists and from queries for all
        // other keys. The field is only rewritten when it differs, which keeps the cursor in place
        // while the user types.
        val nextQuery = (value.key as? CatalogKey.Materials)?.query?.search ?: queries[value.key].orEmpty()
        if (search.text?.toString() != nextQuery) {
            bindingQuery = true
            search.setText(nextQuery); search.setSelection(nextQuery.length)
            bindingQuery = false
        }
        // Notices are joined one per line. An error is prefixed with "Données conservées" when
        // older data is still shown. Site list and site detail add their update time and, if data
        // is partial, a partial-data line.
        notice.text = buildList {
            value.error?.let { add("${if (value.data != null) "Données conservées · " else ""}${context.getString(AccountMessages.error(it))}") }
            when (val current = value.data) {
                is CatalogData.Sites -> {
                    add("Mis à jour ${date(current.generatedAt)}")
                    partial(current.completeness)?.let(::add)
                }
                is CatalogData.Site -> {
                    add("Mis à jour ${date(current.generatedAt)}")
                    partial(current.completeness)?.let(::add)
                }
                else -> Unit
            }
        }.joinToString("\n")
        notice.visibility = if (notice.text.isEmpty()) GONE else VISIBLE
        // Example: a refresh that returns the same data instance for the same key and session only
        // updates the header above. The list, page and open map are left as they are.
        if (previous.key == value.key && previous.session == value.session && previous.data === value.data && value.data != null) return
        renderBody()
    }

    /**
     * Rebuilds the body from the current state and local filters. It also sets the summary, the
     * metric strip and the filter and map-toggle controls, because their content depends on the
     * same data. Called by render() and directly by every local change.
     */
    private fun renderBody() {
        val data = state.data
        metrics.removeAllViews()
        metrics.visibility = GONE
        // Read as READY, or a material list with a session. Material filters only navigate, so
        // they stay usable while a material query is loading.
        filters.isEnabled = state.status == BeaconListStatus.READY || state.key is CatalogKey.Materials && state.session != null
        // On a site detail without geographic evaluation the inventory status filter is hidden;
        // every other key keeps the button.
        filters.visibility = if (data !is CatalogData.Site || data.site.geographicEvaluation == "AVAILABLE") VISIBLE else GONE
        filters.text = if (activeFilterCount() > 0) "Filtres (${activeFilterCount()})" else "Filtres"
        filters.contentDescription = "Filtres · ${activeFilterCount()} actifs"
        // Same large-font rule as "Nouveau": icon only, and the button narrows to a 48dp square.
        if (resources.configuration.fontScale > 1.25f) {
            filters.text = ""
            filters.layoutParams = filters.layoutParams.apply { width = dp(48) }
        }
        search.isEnabled = state.status == BeaconListStatus.READY || state.key is CatalogKey.Materials && state.session != null
        // A map is possible only for an evaluated site detail or a gateway with a fixed position.
        // Lists never offer one.
        val mapAvailable = (data as? CatalogData.Site)?.site?.geographicEvaluation == "AVAILABLE" ||
            (data as? CatalogData.Gateway)?.gateway?.position != null
        mapToggle.visibility = if (mapAvailable) VISIBLE else GONE
        // In map mode the toggle names the page it returns to: "Fiche" for a gateway, "Liste" for
        // a site.
        mapToggle.text = if (mapMode) when (data) { is CatalogData.Gateway -> "Fiche"; else -> "Liste" } else "Carte"
        mapToggle.setIconResource(if (mapMode) R.drawable.ic_ui_list else R.drawable.ic_ui_pin)
        // mapMode can stay true after data changes; the map is drawn only while mapAvailable also
        // holds, otherwise the list is built. mapAvailable also guarantees data is a Site or
        // Gateway here.
        if (mapMode && mapAvailable) {
            renderMap(data as CatalogData)
            return
        }
        // The list branch always disposes the map, so returning to the map later creates a fresh
        // one.
        clearMap(); body.removeAllViews()
        val scrollContent = GeoUi.column(context).apply { setPadding(dp(16), 0, dp(16), dp(20)) }
        body.addView(
            ScrollView(context).apply {
                addView(scrollContent)
                isFillViewport = true
                clipToPadding = false
            },
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // No data yet: an icon and a message chosen by status. A sign-in button is added only for
        // SIGN_IN_REQUIRED, and a retry button only for ERROR.
        if (data == null) {
            summary.text = ""
            scrollContent.addView(
                GeoUi.iconTile(context, R.drawable.ic_ui_package, size = 44),
                LayoutParams(dp(44), dp(44)).apply {
                    topMargin = dp(24)
                    bottomMargin = dp(12)
                },
            )
            val text = when (state.status) {
                BeaconListStatus.SIGN_IN_REQUIRED -> "Connectez-vous pour consulter les données de votre compte."
                BeaconListStatus.CHECKING_ACCOUNT, BeaconListStatus.LOADING -> "Chargement…"
                else -> "Ce contenu est momentanément indisponible ou n’est plus accessible à ce compte."
            }
            scrollContent.addView(GeoUi.text(context, text, 14))
            if (state.status == BeaconListStatus.SIGN_IN_REQUIRED) scrollContent.addView(GeoUi.button(context, "Se connecter", null, true) { onSignIn() }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(16) })
            if (state.status == BeaconListStatus.ERROR) scrollContent.addView(GeoUi.button(context, "Réessayer", R.drawable.ic_ui_refresh) { onRefresh() }, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
            return
        }
        when (data) {
            is CatalogData.Sites -> {
                // Site rows are filtered and sorted on the device from the search text, site
                // filters and generation time. The metric strip counts every site, not just the
                // filtered rows.
                val rows = CatalogFilters.sites(data.sites, query(), siteFilters, data.generatedAt)
                metricStrip(listOf(data.sites.size.toString() to "Sites", data.sites.count { it.geofenceId != null }.toString() to "Avec zone", data.sites.count { it.geofenceId == null }.toString() to "Sans zone"))
                summary.text = results(rows.size)
                // The zone count shows only for sites with AVAILABLE evaluation; any other site
                // shows a dash even when a value exists.
                localRows(scrollContent, rows) { site ->
                    GeoUi.listRow(context, site.name, "${id(site.publicId)} · ${siteType(site.type)}", site.geofenceName ?: if (site.geofenceId == null) "Sans zone · Présence non évaluée" else "Zone indisponible", "${site.expected} attendus · ${if (site.geographicEvaluation == "AVAILABLE") site.locatedInZone ?: "—" else "—"} dans la zone · BLE ${shortDate(site.lastActivityAt)}", R.drawable.ic_ui_building, trailingIcon = R.drawable.ic_ui_pin) { onNavigate(CatalogKey.Site(site.id), false) }
                }
            }
            is CatalogData.Site -> {
                // Inventory rows are filtered by the search text and inventoryStatus; the same
                // filtered list feeds renderMap().
                val rows = inventoryRows(data)
                // Presence figures are shown only when the site is evaluated; a null count shows
                // as a dash. Otherwise a text explains why presence is not evaluated, with a
                // separate message when no zone exists.
                if (data.site.geographicEvaluation == "AVAILABLE") {
                    metricStrip(listOf(data.site.expected.toString() to "Attendus", (data.site.present?.toString() ?: "—") to "Présents", (data.site.missing?.toString() ?: "—") to "Manquants"))
                    scrollContent.addView(GeoUi.text(context, "${data.site.toVerify ?: "—"} à vérifier · ${data.site.unknown ?: "—"} inconnus · ${data.site.unexpected ?: "—"} inattendus\n${data.site.locatedInZone ?: "—"} localisés dans la zone", 12, false, R.color.text_secondary, false).apply {
                        setPadding(0, 0, 0, dp(10))
                    })
                } else {
                    scrollContent.addView(GeoUi.text(context, "${data.site.expected} attendus · Présence non évaluée\n${if (data.site.geographicEvaluation == "NO_GEOFENCE") "Aucune zone associée. Les affectations et les dernières preuves restent consultables." else "Contrôle géographique indisponible."}", 13).apply { setPadding(0, 0, 0, dp(12)) })
                }
                summary.text = "${rows.size} beacons · Inventaire du site"
                scrollContent.addView(GeoUi.text(context, "Zone : ${data.site.geofenceName ?: "Sans zone"}", 12, false, R.color.text_secondary, false).apply { setPadding(0, 0, 0, dp(10)) })
                // For an unevaluated site each row shows "Non évalué" in the secondary colour,
                // whatever status the row carries. Tapping a row opens showInventory() with the
                // same evaluation flag.
                localRows(scrollContent, rows) { row ->
                    GeoUi.listRow(context, row.name, "${if (data.site.geographicEvaluation == "AVAILABLE") status(row.status) else "Non évalué"} · ${category(row.category)}", "BLE ${shortDate(row.communicationAt)} · ${row.lastLocation}", "${freshness(row.freshness)} · ${date(row.locationAt)}", GeoUi.categoryIcon(row.category), R.color.text_secondary, R.drawable.ic_ui_pin, if (data.site.geographicEvaluation == "AVAILABLE") statusColor(row.status) else R.color.text_secondary) { showInventory(row, data.site.geographicEvaluation == "AVAILABLE") }
                }
            }
            is CatalogData.Materials -> {
                // Material lists are filtered and paged on the server, so counts come from
                // resultTotal, not from the list's size. An empty list reads as "no materials"
                // only when the account total is 0; otherwise it is a filter miss.
                summary.text = results(data.resultTotal)
                if (data.materials.isEmpty()) scrollContent.addView(GeoUi.text(context, if (data.total == 0) "Aucun matériel enregistré dans ce compte." else "Aucun résultat avec ces filtres.", 14))
                else scrollContent.addView(GeoUi.listSurface(context, data.materials.map { material ->
                    val active = material.association?.active == true
                    GeoUi.listRow(
                        context,
                        material.name,
                        material.reference ?: category(material.category),
                        if (material.expectedSiteId != null || material.expectedSiteName != null) {
                            // The expected-site line is shown when either an ID or a name exists,
                            // and siteName() supplies the fallback wording.
                            context.getString(R.string.material_expected_site, siteName(material))
                        } else "",
                        context.getString(
                            if (active) R.string.material_show_on_map else R.string.material_no_active_beacon,
                        ),
                        icon = GeoUi.categoryIcon(material.category),
                        trailingIcon = R.drawable.ic_ui_pin,
                    ) { search.clearFocus(); onLocateMaterial(material.id) }
                }))
                // Server paging: a page change navigates to the same material key with a new page
                // and replace false.
                pagination(scrollContent, data.page, data.resultTotal, data.pageSize) { page -> (state.key as CatalogKey.Materials).let { onNavigate(it.copy(query = it.query.copy(page = page)), false) } }
            }
            is CatalogData.Material -> materialDetail(scrollContent, data)
            is CatalogData.Gateways -> {
                // Gateways are filtered on the device by search text and gatewayStatus; the
                // metrics count all gateways.
                val rows = CatalogFilters.gateways(data.gateways, query(), gatewayStatus)
                metricStrip(listOf(data.gateways.size.toString() to "Gateways", data.gateways.count { it.active }.toString() to "Actives", data.gateways.count { !it.active }.toString() to "Inactives"))
                summary.text = results(rows.size)
                // The battery icon turns to the warning colour below 20 %. A missing battery is
                // treated as 100, so it never warns.
                localRows(scrollContent, rows) { gateway ->
                    GeoUi.listRow(context, gateway.name, "${id(gateway.publicId)} · ${if (gateway.active) "Active" else "Inactive"}", "${gateway.siteName ?: "Sans site"} · ${connection(gateway)}", "${gateway.battery?.let { "$it %" } ?: "—"} · Mesuré le ${shortDate(gateway.batteryAt)}", R.drawable.ic_ui_gateway, if ((gateway.battery ?: 100) < 20) R.color.warning else R.color.text_secondary, R.drawable.ic_ui_battery) { onNavigate(CatalogKey.Gateway(gateway.id), false) }
                }
            }
            is CatalogData.Gateway -> {
                val gateway = data.gateway
                summary.text = "${id(gateway.publicId)} · ${if (gateway.active) "Active" else "Inactive"} · ${connection(gateway)}"
                scrollContent.addView(GeoUi.information(context, "Gateway", listOf("Fabricant" to (gateway.manufacturer ?: "—"), "Modèle" to gatewayModel(gateway), "IMEI / identifiant" to gateway.externalId, "Communication" to date(gateway.lastCommunicationAt), "Batterie" to (gateway.battery?.let { "$it %" } ?: "—"), "Mesurée le" to date(gateway.batteryAt))))
                // The site link is offered only when the gateway has a site ID; without one the
                // row shows its text with no action.
                val links = gateway.siteId?.let { siteId -> mapOf("Site" to { onNavigate(CatalogKey.Site(siteId), false) }) }.orEmpty()
                scrollContent.addView(GeoUi.information(context, "Installation", listOf("Site" to (gateway.siteName ?: "Non défini"), "Position fixe" to (gateway.position?.let { "${it.latitude}, ${it.longitude}" } ?: "Non définie"), "Téléphone SIM" to (gateway.simPhone ?: "—")), links))
            }
        }
    }

    /**
     * Adds the material detail sections in order: optional photo, information, associated beacon,
     * collapsible association history and timestamps. historyExpanded keeps the history open or
     * closed across re-renders of the same key.
     */
    private fun materialDetail(content: LinearLayout, data: CatalogData.Material) {
        val material = data.material
        summary.text = "${id(material.publicId)} · ${category(material.category)}"
        if (material.photoVersion != null) content.addView(photo(context, material, data.photo))
        // The expected-site link is removed when that site is archived; the name stays visible
        // through siteName().
        val links = material.expectedSiteId?.takeIf { !material.siteArchived }?.let { siteId -> mapOf("Site attendu" to { onNavigate(CatalogKey.Site(siteId), false) }) }.orEmpty()
        content.addView(GeoUi.information(context, "Informations", listOf("Référence" to (material.reference ?: "—"), "Site attendu" to siteName(material), "Notes" to (material.notes ?: "—")), links))
        content.addView(GeoUi.surface(context, GeoUi.column(context).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(GeoUi.text(context, "Beacon associé", 16, true, R.color.text_heading, false).apply { setPadding(0, 0, 0, dp(10)) })
            val association = material.association
            addView(GeoUi.listRow(
                context,
                association?.beaconName ?: "Sans beacon associé",
                association?.let {
                    if (it.active) "Beacon actif" else "Beacon retiré du service"
                }.orEmpty(),
                "",
                icon = R.drawable.ic_ui_radio,
            ).apply {
                minimumHeight = dp(64)
                background = GeoUi.shape(
                    this.context,
                    if (association?.active == true) R.color.success_background else R.color.surface_subtle,
                    10,
                )
            })
            // The map button appears only for an active association and opens the beacon through
            // onBeacon().
            association?.takeIf { it.active }?.let { current ->
                addView(GeoUi.button(context, "Voir sur la carte", R.drawable.ic_ui_pin, true) {
                    onBeacon(current.beaconId)
                }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(10) })
            }
        }, 12))
        // History rows are built every time but hidden unless historyExpanded. A null history
        // means it could not be loaded, which is not the same as an empty list.
        val historyContent = GeoUi.column(context).apply {
            id = R.id.catalogHistoryContent
            visibility = if (historyExpanded) VISIBLE else GONE
            when (val history = data.history) {
                null -> addView(GeoUi.text(context, "Historique momentanément indisponible.", 13))
                else -> if (history.isEmpty()) addView(GeoUi.text(context, "Aucune association enregistrée.", 13))
                else history.forEach { association ->
                    addView(GeoUi.information(context, association.beaconName, listOf(
                        "Début" to if (association.timePrecision == "UNKNOWN_LEGACY") {
                            "Date historique inconnue"
                        } else date(association.startsAt),
                        "Fin" to when {
                            // A known end date wins. No end date and no end reason means the
                            // association is still running. A reason without a date reads "Date
                            // inconnue".
                            association.endsAt != null -> date(association.endsAt)
                            association.endReason == null -> "Association en cours"
                            else -> "Date inconnue"
                        },
                        "Identifiant" to (association.hardwareId ?: "—"),
                        "Événement" to endReason(association.endReason),
                    )))
                }
            }
        }
        // Example: 1 gives "1 association", 3 gives "3 associations"; a null history gives
        // "Indisponible".
        val historyCount = data.history?.let { "${it.size} association${if (it.size > 1) "s" else ""}" } ?: "Indisponible"
        val historyToggle = GeoUi.listRow(
            context,
            "Historique des associations",
            historyCount,
            "",
            icon = R.drawable.ic_ui_history,
        ) {
            // Only the visibility and description change; the body is not rebuilt. The toggle is
            // found by its ID because the click lambda is created before the view it belongs to
            // exists.
            historyExpanded = !historyExpanded
            historyContent.visibility = if (historyExpanded) VISIBLE else GONE
            findViewById<View>(R.id.catalogHistoryToggle)?.contentDescription =
                "Historique des associations · $historyCount · " +
                    if (historyExpanded) "Replier" else "Déplier"
        }.apply {
            id = R.id.catalogHistoryToggle
            minimumHeight = dp(64)
            contentDescription = "Historique des associations · $historyCount · " +
                if (historyExpanded) "Replier" else "Déplier"
        }
        content.addView(GeoUi.surface(context, GeoUi.column(context).apply {
            addView(historyToggle)
            addView(historyContent)
        }, 12))
        content.addView(GeoUi.information(context, "", listOf("Créé le" to date(material.createdAt), "Mis à jour le" to date(material.updatedAt))))
    }

    /**
     * Shows the current site's filtered inventory or the gateway's fixed position on one map view.
     * The map is kept across calls and only gets new markers, zone and listener each time.
     */
    private fun renderMap(data: CatalogData) {
        val markers: List<GeoMapMarker>
        val zone: GeoMapZone?
        if (data is CatalogData.Site) {
            val source = inventoryRows(data)
            // Only rows with a position become markers, and a null status is passed as "UNKNOWN".
            // Example: 12 filtered rows, 9 positioned, gives "9 sur la carte · 3 sans position".
            markers = markers(source, ::date)
            zone = data.zone
            summary.text = "${markers.size} sur la carte · ${source.size - markers.size} sans position${if (zone == null) "\nContour de la zone indisponible" else ""}"
        } else {
            val gateway = (data as CatalogData.Gateway).gateway
            markers = listOf(GeoMapMarker(gateway.id, gateway.name, gateway.position!!, "Emplacement fixe", gateway.siteName))
            zone = null
            summary.text = "Emplacement d’installation · ${gateway.siteName ?: "Sans site"}"
        }
        // The map is created once and added as the only child of body; later calls reuse it while
        // map mode lasts.
        if (map == null) {
            body.removeAllViews()
            map = createMap().also { body.addView(it, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
        }
        // The listener is replaced on every call so it captures the current data. A site marker
        // opens the beacon; the gateway marker returns to the gateway page.
        map?.onMarkerSelected = { beaconId ->
            if (data is CatalogData.Site) onBeacon(beaconId) else { mapMode = false; renderBody() }
        }
        map?.renderMarkers(markers, zone)
        map?.setActive(active)
    }

    /**
     * Shows one inventory row in a dialog, closing any previous one first, so only one details
     * dialog is ever open. The dialog is kept in details so render() and dismissDialogs() can
     * close it later.
     */
    private fun showInventory(row: SiteInventoryItem, evaluated: Boolean) {
        details?.dismiss()
        val content = GeoUi.column(context).apply { setPadding(dp(16), 0, dp(16), dp(16)) }
        // Status obeys the same evaluation rule as the row. Battery and temperature use number(),
        // with a dash when missing.
        content.addView(GeoUi.information(context, "", listOf("Catégorie" to category(row.category), "Statut" to if (evaluated) status(row.status) else "Non évalué", "Communication BLE" to date(row.communicationAt), "Localisation" to row.lastLocation, "Preuve géographique" to date(row.locationAt), "Fraîcheur géographique" to freshness(row.freshness), "Batterie" to (row.battery?.let { "${number(it.toDouble())} %" } ?: "—"), "Mesurée le" to date(row.batteryAt), "Température" to (row.temperature?.let { "${number(it)} °C" } ?: "—"), "Mesure température" to date(row.temperatureAt), "Site affecté" to (row.assignedSiteName ?: "—"))))
        content.addView(GeoUi.button(context, if (row.position != null) "Voir sur la carte" else "Consulter le beacon", R.drawable.ic_ui_pin, true) { details?.dismiss(); onBeacon(row.beaconId) }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
        details = GeoUi.dialog(context, row.name, content)
    }

    /**
     * renderBody() clears metrics first, so each call here adds the only strip shown.
     */
    private fun metricStrip(values: List<Pair<String, String>>) {
        metrics.visibility = VISIBLE
        metrics.addView(GeoUi.metrics(context, values))
    }

    private fun inventoryRows(data: CatalogData.Site): List<SiteInventoryItem> = CatalogFilters.inventory(data.rows, query(), inventoryStatus)

    /**
     * Picks the filter dialog for the current key. Site list, site detail and gateway choices
     * change local fields and call localUpdate(). Material choices navigate with page 1 and
     * replace false, so the server applies them. Detail keys other than Site get no dialog.
     */
    private fun chooseFilters() {
        when (val key = state.key) {
            CatalogKey.Sites -> choose("Filtres et tri des sites", listOf("Type", "Zone", "Activité BLE", "Tri")) { choice ->
                when(choice){0->select("Type",listOf("ALL","DEPOT","ATELIER","CHANTIER","ENTREPOT","AUTRE"),siteFilters.type,{if(it=="ALL") "Tous les types" else siteType(it)}){ siteFilters=siteFilters.copy(type=it); localUpdate() }
                1->select("Zone",listOf("ALL","WITH_ZONE","WITHOUT_ZONE"),siteFilters.zone,{when(it){"WITH_ZONE"->"Avec zone"; "WITHOUT_ZONE"->"Sans zone"; else->"Toutes"}}){ siteFilters=siteFilters.copy(zone=it); localUpdate() }
                2->select("Activité BLE",listOf("ALL","RECENT","WATCH","NEVER"),siteFilters.activity,{when(it){"RECENT"->"Moins de 24 h"; "WATCH"->"Plus de 24 h"; "NEVER"->"Aucune activité connue"; else->"Toutes"}}){ siteFilters=siteFilters.copy(activity=it); localUpdate() }
                else->select("Tri", listOf("NAME_ASC", "NAME_DESC", "BLE_DESC"), siteFilters.sort, ::sortLabel) { siteFilters = siteFilters.copy(sort = it); localUpdate() }}
            }
            is CatalogKey.Materials -> choose("Filtres et tri des matériels", listOf("Catégorie", "Association", "Tri")) { choice -> when(choice){0->select("Catégorie",categories,key.query.category,{if(it=="ALL") "Toutes les catégories" else category(it)}){ onNavigate(key.copy(query=key.query.copy(category=it,page=1)),false) }; 1->select("Association",listOf("ALL","WITH_BEACON","WITHOUT_BEACON"),key.query.association,{when(it){"WITH_BEACON"->"Avec beacon";"WITHOUT_BEACON"->"Sans beacon";else->"Tous"}}){ onNavigate(key.copy(query=key.query.copy(association=it,page=1)),false) }; else->select("Tri",listOf("NAME_ASC","NAME_DESC","UPDATED_DESC"),key.query.sort,::sortLabel){ onNavigate(key.copy(query=key.query.copy(sort=it,page=1)),false) }} }
            CatalogKey.Gateways -> select("État des gateways", listOf("ALL", "ACTIVE", "INACTIVE"), gatewayStatus, { when (it) { "ACTIVE" -> "Actives"; "INACTIVE" -> "Inactives"; else -> "Tous les états" } }) { gatewayStatus = it; localUpdate() }
            is CatalogKey.Site -> select("Statut dans l’inventaire", inventoryStatuses, inventoryStatus, ::inventoryStatusLabel) { inventoryStatus = it; localUpdate() }
            is CatalogKey.Material, is CatalogKey.Gateway -> Unit
        }
    }

    /**
     * Shows a plain menu of sections; the index picked is passed to action, which opens the
     * matching select() dialog.
     */
    private fun choose(title: String, items: List<String>, action: (Int) -> Unit) {
        chooser?.dismiss()
        chooser = MaterialAlertDialogBuilder(context).setTitle(title)
            .setItems(items.toTypedArray()) { _, index -> action(index) }
            .show()
    }

    /**
     * Closes the previous chooser dialog and shows a single-choice list labelled by label, with
     * current pre-checked. If current is not in keys, indexOf gives -1 and nothing is checked.
     * Picking an item closes the dialog before running action.
     */
    private fun select(title: String, keys: List<String>, current: String, label: (String) -> String, action: (String) -> Unit) {
        chooser?.dismiss()
        chooser = GeoUi.select(context, title, keys, current, label, action)
    }

    /**
     * Counts filters that differ from "ALL" for the filter button label. Sort order and search
     * text are never counted.
     */
    private fun activeFilterCount(): Int = when (val key = state.key) {
        CatalogKey.Sites -> listOf(siteFilters.type, siteFilters.zone, siteFilters.activity).count { it != "ALL" }
        is CatalogKey.Materials -> listOf(key.query.category, key.query.association).count { it != "ALL" }
        CatalogKey.Gateways -> if (gatewayStatus == "ALL") 0 else 1
        is CatalogKey.Site -> if (inventoryStatus == "ALL") 0 else 1
        else -> 0
    }

    /**
     * Any local filter change starts from page 1 before rebuilding.
     */
    private fun localUpdate() {
        localPage = 1
        renderBody()
    }

    /**
     * Adds one page of on-device rows plus paging controls. The page is first clamped to 1..pages.
     * Example: 45 rows gives (45+19)/20 = 3 pages; localPage 5 becomes 3 and shows rows 41 to 45.
     * Zero rows still allow page 1.
     */
    private fun <T> localRows(content: LinearLayout, rows: List<T>, row: (T) -> View) {
        localPage = localPage.coerceIn(1, ((rows.size + 19) / 20).coerceAtLeast(1))
        // The empty message says whether the search text or the filters caused the empty result.
        if (rows.isEmpty()) content.addView(GeoUi.text(context, if (query().isBlank()) "Aucun élément avec ces filtres." else "Aucun résultat pour cette recherche.", 14))
        else content.addView(GeoUi.listSurface(context, rows.drop((localPage - 1) * 20).take(20).map(row)))
        pagination(content, localPage, rows.size, 20) { localPage = it; renderBody() }
    }

    private fun pagination(content: LinearLayout, page: Int, total: Int, size: Int, action: (Int) -> Unit) {
        // Ceiling division with at least one page. Example: 41 results at 20 per page gives 3
        // pages; 0 or 20 results give 1, so no controls are added.
        val pages = ((total + size - 1) / size).coerceAtLeast(1)
        if (pages <= 1) return
        content.addView(GeoUi.text(context, "Page $page / $pages · $total résultats", 12, false, R.color.text_secondary, false).apply { setPadding(0, dp(12), 0, dp(4)) })
        content.addView(LinearLayout(context).apply {
            // Previous is disabled on page 1 and Next on the last page, so action never gets a
            // page outside 1..pages.
            addView(GeoUi.button(context, "Précédent", R.drawable.ic_ui_back) { action(page - 1) }.apply { isEnabled = page > 1 }, LayoutParams(0, dp(48), 1f))
            addView(GeoUi.button(context, "Suivant", R.drawable.ic_ui_chevron) { action(page + 1) }.apply { id = R.id.catalogNextPage; isEnabled = page < pages }, LayoutParams(0, dp(48), 1f))
        })
    }

    /**
     * Disposes the map and drops the reference, so the next renderMap() builds a new one.
     */
    private fun clearMap() { map?.dispose(); map = null }
    private fun dismissDialogs() { chooser?.dismiss(); chooser = null; details?.dismiss(); details = null }
    /**
     * Search text for the current key; empty for material lists, whose search is kept in the key.
     */
    private fun query() = queries[state.key].orEmpty()
    /**
     * Formats in the state's time zone. A missing or invalid zone ID falls back to UTC. Example:
     * 2024-03-01T10:00Z in Europe/Paris gives "01/03/2024 11:00"; a null instant gives "—".
     */
    private fun date(value: Instant?): String = value?.let { DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE).withZone(runCatching { ZoneId.of(state.timezone ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))).format(it) } ?: "—"
    /**
     * Same zone rules as date() without the year, for compact list rows.
     */
    private fun shortDate(value: Instant?): String = value?.let { DateTimeFormatter.ofPattern("dd/MM HH:mm", java.util.Locale.FRANCE).withZone(runCatching { ZoneId.of(state.timezone ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))).format(it) } ?: "—"
    private fun id(value: Long?) = "ID ${value ?: "—"}"
    private fun category(value: String?) = ClientBeaconPresentation.category(context, value)
    /**
     * One decimal with a comma separator. Example: 87 gives "87,0".
     */
    private fun number(value: Double) = String.format(java.util.Locale.FRANCE, "%.1f", value)
    /**
     * Uses the plural resource so the wording follows the count.
     */
    private fun results(count: Int) = resources.getQuantityString(R.plurals.catalog_result_count, count, count)
    /**
     * No communication date means the gateway never connected; otherwise ONLINE reads "En ligne"
     * and any other status reads "Connectée".
     */
    private fun connection(value: ClientGateway) = if (value.lastCommunicationAt == null) "En attente de connexion" else if (value.connectionStatus == "ONLINE") "En ligne" else "Connectée"
    /**
     * Example: no name but an ID gives "Site indisponible", and an archived site adds " · Site
     * archivé conservé".
     */
    private fun siteName(value: ClientMaterial) = (value.expectedSiteName ?: if (value.expectedSiteId == null) "Non défini" else "Site indisponible") + if (value.siteArchived) " · Site archivé conservé" else ""
    /**
     * Returns the notice line only for incomplete data, and null for COMPLETE so render() adds
     * nothing.
     */
    private fun partial(value: BeaconCompleteness) = if (value == BeaconCompleteness.COMPLETE) null else "Données partielles · — : valeur inconnue"

    private fun dp(value: Int) = GeoUi.dp(context, value)
    /**
     * Disposes the map and closes dialogs when the view leaves the window, so neither outlives the
     * screen.
     */
    override fun onDetachedFromWindow() { clearMap(); dismissDialogs(); super.onDetachedFromWindow() }

    companion object {
        /**
         * The material's photo, or "Photo indisponible" when it is missing or breaks the size rules
         * below.
         */
        internal fun photo(context: Context, material: ClientMaterial, photo: ByteArray?): View {
            // Reads the dimensions first so that invalid or oversized photos are skipped.
            val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A null photo skips decoding; photo?.takeIf below then gives a null bitmap and "Photo
            // indisponible" is shown.
            if (photo != null) android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.size, bounds)
            // Both sides must be 1 to 4096 px, and images whose longer side exceeds 2048 are
            // decoded at half size. Example: 3000×2000 gives sample size 2, a 1500×1000 bitmap;
            // 5000×1000 is not decoded at all.
            val bitmap = photo?.takeIf { bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096 }?.let { bytes ->
                android.graphics.BitmapFactory.Options().apply {
                    inSampleSize = if (maxOf(bounds.outWidth, bounds.outHeight) > 2048) 2 else 1
                }.let { android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
            }
            return if (bitmap != null) {
                GeoUi.surface(context, ImageView(context).apply {
                    setImageBitmap(bitmap); contentDescription = "Photo de ${material.name}"; scaleType = ImageView.ScaleType.FIT_CENTER
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GeoUi.dp(context, 144))
                    setPadding(GeoUi.dp(context, 8), GeoUi.dp(context, 6), GeoUi.dp(context, 8), GeoUi.dp(context, 6))
                })
            }
            else GeoUi.text(context, "Photo indisponible", 12)
        }
        internal fun endReason(value: String?) = when (value) {
            "REMOVED" -> "Beacon dissocié"
            "REPLACED" -> "Beacon remplacé"
            else -> "Association en cours"
        }
        /**
         * One model code gets a fixed readable label; any other model is shown as is, or as a dash
         * when null.
         */
        internal fun gatewayModel(value: ClientGateway) = if (value.model == "LANSITEC_CAT1_SOLAR_NO_GNSS") "CAT-1 Solar — sans GNSS" else value.model ?: "—"
        internal fun inventoryStatusLabel(key: String) = if (key == "ALL") "Tous" else status(key)
        internal val inventoryStatuses = listOf("ALL", "PRESENT", "A_VERIFIER", "MANQUANT", "INCONNU", "INATTENDU", "UNEVALUATED")
        internal fun markers(rows: List<SiteInventoryItem>, date: (Instant?) -> String) =
            rows.mapNotNull { row -> row.position?.let { GeoMapMarker(row.beaconId, row.name, it, date(row.locationAt), status(row.status), row.status ?: "UNKNOWN") } }
        /**
         * Category keys for the material filter, with "ALL" first as the no-filter choice.
         */
        private val categories = listOf("ALL", "KEYS_ACCESS", "VEHICLE_TRAILER", "TOOLS_EQUIPMENT", "BAG_PORTABLE", "GOODS_PACKAGE", "OTHER")
        /**
         * Maps inventory status codes to labels; null or any other code reads "Non évalué".
         */
        fun status(value: String?): String = when(value){"PRESENT"->"Présent";"MANQUANT"->"Manquant";"INCONNU"->"Inconnu";"A_VERIFIER"->"À vérifier";"INATTENDU"->"Inattendu";else->"Non évalué"}
        /**
         * Colour for an evaluated status: success, danger, warning, or the secondary colour for
         * everything else.
         */
        private fun statusColor(value: String?): Int = when(value){"PRESENT"->R.color.success;"MANQUANT"->R.color.danger;"A_VERIFIER","INATTENDU"->R.color.warning;else->R.color.text_secondary}
        fun siteType(value: String): String = when(value){"DEPOT"->"Dépôt";"ATELIER"->"Atelier";"CHANTIER"->"Chantier";"ENTREPOT"->"Entrepôt";else->"Autre"}
        internal fun sortLabel(value: String): String = when(value){"UPDATED_DESC"->"Modification récente";"BLE_DESC"->"Activité BLE récente";"NAME_DESC"->"Nom Z → A";else->"Nom A → Z"}
        /**
         * Maps freshness codes to labels; an unknown or null code reads "Fraîcheur indisponible".
         */
        private fun freshness(value: String?): String = when(value){"VU_TRÈS_RÉCEMMENT"->"Vu très récemment";"VU_RÉCEMMENT"->"Vu récemment";"PAS_VU_DEPUIS_PLUS_DE_24H"->"Plus de 24 h";"JAMAIS_DÉTECTÉ"->"Jamais détecté";else->"Fraîcheur indisponible"}
    }
}
