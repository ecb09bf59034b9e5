/*
 * Shows the open record (beacon, material location, material, site or gateway): a fixed header
 * with the return button, title, rename and refresh actions and a notice, above a scrolling body
 * that holds the rename form and the record's fields and related records. The owner pushes a
 * RecordState into render; every user action goes out through the on* callbacks.
 */
package com.garrolio.app.ui.records

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.garrolio.app.R
import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.catalog.CatalogFilters
import com.garrolio.app.dashboard.DashboardTelemetry
import com.garrolio.app.records.RecordData
import com.garrolio.app.records.RecordKind
import com.garrolio.app.records.RecordState
import com.garrolio.app.records.RecordTarget
import com.garrolio.app.records.RenameFailure
import com.garrolio.app.ui.beacons.BeaconMapView
import com.garrolio.app.ui.beacons.ClientBeaconPresentation
import com.garrolio.app.ui.catalog.CatalogView
import com.garrolio.app.ui.components.GeoUi
import com.garrolio.app.ui.dashboard.freshnessLabel
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every child view is created once and reused; render only changes text, visibility and enabled
 * flags on the fixed parts, and clears and refills the body's children when the record changes.
 * The header column sits above the scroll view, which takes all remaining height, so the title and
 * actions stay put while the body scrolls.
 */
class RecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Each callback defaults to a no-op, so the view can be built and rendered before the owner
     * assigns any of them.
     */
    var onBack: () -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onRename: () -> Unit = {}
    var onSave: () -> Unit = {}
    var onReloadRename: () -> Unit = {}
    var onCancelRename: () -> Unit = {}
    var onSignIn: () -> Unit = {}
    var onNavigate: (RecordTarget) -> Unit = {}
    var onDraft: (String) -> Unit = {}
    var onBeaconMap: (String) -> Unit = {}

    /**
     * Starts as the default RecordState; render compares each new state with this one to decide
     * whether to scroll to the top, reset per-record choices and rebuild the body.
     */
    private var state = RecordState()
    /**
     * Controls whether handleBack may consume the back press, and is passed to the map so a map
     * created later starts in the same active state.
     */
    private var active = false
    // Set while render writes the name field, so the watcher does not echo it through onDraft.
    private var applyingDraft = false
    /**
     * These survive body rebuilds because the disclosures are recreated on each renderBody and
     * take their expanded flag from here; render resets both when the target changes.
     */
    private var historyExpanded = false
    private var technicalExpanded = false

    private val back = GeoUi.button(context, "Retour", R.drawable.ic_ui_back) { onBack() }.apply { id = R.id.recordBack }
    private val title = GeoUi.text(context, "", 22, true, R.color.text_heading, true).apply { id = R.id.recordTitle }
    private val subtitle = GeoUi.text(context, "", 12, color = R.color.text_secondary)
    private val rename = GeoUi.iconButton(context, R.drawable.ic_ui_edit, "Renommer") { onRename() }.apply { id = R.id.recordRename }
    private val refresh = GeoUi.iconButton(context, R.drawable.ic_ui_refresh, "Actualiser") { onRefresh() }
    /**
     * A polite live region lets screen readers announce a new notice without interrupting what
     * they are reading.
     */
    private val notice = GeoUi.text(context, "", 12, color = R.color.warning).apply { accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
    /**
     * The 120-character length filter caps typing at the upper bound named in the INVALID_NAME
     * message, so only the lower bound (an empty name) can be reached by typing.
     */
    private val renameName = TextInputEditText(context).apply {
        id = R.id.renameName; isSingleLine = true; textSize = 14f; typeface = GeoUi.font(context); background = null
        filters = arrayOf(InputFilter.LengthFilter(120)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    private val renameError = GeoUi.text(context, "", 12, color = R.color.danger).apply { id = R.id.renameError; accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
    private val renameSave = GeoUi.button(context, "Enregistrer", primary = true) { onSave() }.apply { id = R.id.renameSave }
    private val renameReload = GeoUi.button(context, "Recharger la fiche", R.drawable.ic_ui_refresh) { onReloadRename() }.apply { id = R.id.renameReload }
    private val renameCancel = GeoUi.button(context, "Annuler") { onCancelRename() }.apply { id = R.id.renameCancel }
    /**
     * Added once above the body inside the scroll column; renderRename only toggles its visibility
     * and updates its children.
     */
    private val renameForm = GeoUi.surface(context, GeoUi.column(context).apply {
        setPadding(dp(12), dp(10), dp(12), dp(10))
        addView(GeoUi.text(context, "Nouveau nom", 12, true, R.color.text_heading).apply { setPadding(0, 0, 0, dp(4)) })
        addView(outlined(renameName), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(renameError, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        addView(renameSave, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) })
        addView(renameReload, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        addView(renameCancel, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
    }, 12)
    /**
     * Cleared and refilled by renderBody on every change other than a rename-form change.
     */
    private val body = GeoUi.column(context)
    // A site record's inventory search, status filter and map; the rows are rebuilt in inventory alone.
    private var siteQuery = ""
    /**
     * "ALL" means no status filter; any other value adds "(1)" to the Filtres button label.
     */
    private var siteStatus = "ALL"
    /**
     * Created on the first evaluated site and reused afterwards; renderBody detaches it with the
     * rest of the body and site re-adds the same instance.
     */
    private var map: BeaconMapView? = null
    /**
     * Holds the last status dialog, so opening another one or detaching the view can dismiss it.
     */
    private var chooser: AlertDialog? = null
    private val siteSearch = TextInputEditText(context).apply {
        id = R.id.recordSiteSearch; isSingleLine = true; textSize = 13f; typeface = GeoUi.font(context); background = null
        hint = "Rechercher"; inputType = InputType.TYPE_CLASS_TEXT; setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    private val siteFilters = GeoUi.button(context, "Filtres", R.drawable.ic_ui_filter) { chooseStatus() }.apply { id = R.id.recordSiteFilters }
    /**
     * Built once; since body.removeAllViews detaches it, site re-adds it on each rebuild.
     */
    private val siteTools = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(outlined(siteSearch).apply { setStartIconDrawable(R.drawable.ic_ui_search) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(siteFilters, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)).apply { marginStart = dp(8) })
    }
    /**
     * Holds only the inventory rows, so searching or filtering rebuilds these rows and the map
     * markers without rebuilding the metrics, map or other sections.
     */
    private val inventory = GeoUi.column(context)
    /**
     * isFillViewport stretches short content to the scroll view's height.
     */
    private val scroll = ScrollView(context).apply { isFillViewport = true }

    init {
        // Being clickable, the view consumes touches on its empty areas, so they do not reach any
        // view behind it.
        orientation = VERTICAL; setBackgroundColor(GeoUi.color(context, R.color.background)); isClickable = true
        addView(GeoUi.column(context).apply {
            setPadding(dp(16), dp(6), dp(16), 0)
            addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(48)
                addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(rename); addView(refresh)
            })
            addView(subtitle)
            addView(notice, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        })
        scroll.addView(GeoUi.column(context).apply {
            setPadding(dp(16), 0, dp(16), dp(20))
            addView(renameForm); addView(body)
        })
        // Zero height with weight 1 gives the scroll view whatever height the header column
        // leaves.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        renameName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each keystroke is sent through onDraft; the owner is expected to push a state with
            // the new draft, which renderRename then finds already matching the field.
            override fun afterTextChanged(s: Editable?) { if (!applyingDraft) onDraft(s?.toString().orEmpty()) }
        })
        siteSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty()
                // A reset by render() already set siteQuery, so the body it rebuilds is not built twice.
                if (query != siteQuery) { siteQuery = query; (state.data as? RecordData.Site)?.let(::renderInventory) }
            }
        })
        // At construction state equals the previous state, so render would not rebuild the body on
        // its own; this explicit call fills it first. With no target and no data the body stays
        // empty.
        renderBody()
        render(state)
    }

    /**
     * Also sets the content description, so screen readers announce the destination along with
     * "Retour".
     */
    fun setReturnLabel(label: String) {
        back.text = label
        back.contentDescription = "Retour · $label"
    }

    fun setActive(value: Boolean) {
        active = value
        // The map is null until the first evaluated site is shown; the flag set here is applied to
        // it when it is created.
        map?.setActive(value)
    }

    /**
     * An open rename form takes the back press first and is dismissed; otherwise the owner's
     * record history decides.
     */
    fun handleBack(): Boolean {
        // An inactive view never consumes the press, even with the form still open.
        if (!active || state.rename == null) return false
        onCancelRename()
        return true
    }

    fun render(value: RecordState) {
        val previous = state
        state = value
        // Scrolls to the top when another record opens, or when the rename form appears (null to
        // non-null), so the form at the top of the scroll column is in view; a form that stays
        // open keeps the scroll position.
        if (previous.target != value.target || previous.rename == null && value.rename != null) scroll.scrollTo(0, 0)
        // siteQuery is cleared before setText(""), so the search watcher sees an unchanged query
        // and does not render the inventory from the new state ahead of renderBody.
        if (previous.target != value.target) { historyExpanded = false; technicalExpanded = false; siteStatus = "ALL"; siteQuery = ""; siteSearch.setText("") }
        val data = value.data
        // With no data yet, the title falls back to a label for the target's kind; any other kind,
        // or no target, gives "Matériel".
        title.text = data?.name ?: when (value.target?.kind) {
            RecordKind.BEACON -> "Beacon"
            RecordKind.SITE -> "Site"
            RecordKind.GATEWAY -> "Gateway"
            else -> "Matériel"
        }
        // The rename button is shown only when the record allows it, the app is connected and no
        // form is already open.
        rename.visibility = if (data?.canRename == true && value.connected && value.rename == null) VISIBLE else GONE
        // Refresh is disabled offline or while loading, and dimmed to 40 % opacity to make that
        // visible.
        refresh.isEnabled = value.connected && !value.loading
        refresh.alpha = if (refresh.isEnabled) 1f else .4f
        // The notice appears only when an error arrives while data is still on screen; with no
        // data, empty() shows the error in the body instead. For example, an error with data shown
        // gives "Données conservées · " followed by the error's message.
        notice.text = value.error?.takeIf { data != null }?.let { "Données conservées · ${context.getString(AccountMessages.error(it))}" }.orEmpty()
        notice.visibility = if (notice.text.isEmpty()) GONE else VISIBLE
        // Runs on every render, including the keystroke echoes that skip the body rebuild below.
        renderRename()
        // Typing only changes the rename form, so the body is rebuilt only when anything else changed.
        if (previous.copy(rename = null) != value.copy(rename = null)) renderBody()
    }

    private fun renderRename() {
        val form = state.rename
        renameForm.visibility = if (form == null) GONE else VISIBLE
        if (form == null) return
        // The text is written only when it differs from the draft, so the echo of what the user
        // just typed neither resets the field nor moves the cursor.
        if (renameName.text?.toString() != form.draft) {
            // The cursor goes to the end of a draft written by the code, for example after a
            // reload.
            applyingDraft = true; renameName.setText(form.draft); renameName.setSelection(renameName.length()); applyingDraft = false
        }
        // Preparing and saving both lock the field; only saving also locks Cancel.
        val busy = form.preparing || form.saving
        // The field is also locked while offline, since no save could be sent.
        renameName.isEnabled = !busy && state.connected
        renameError.text = when (form.failure) {
            RenameFailure.INVALID_NAME -> "Le nom doit contenir de 1 à 120 caractères."
            RenameFailure.CONFLICT -> "La fiche a été modifiée entre-temps. Rechargez-la avant d’enregistrer."
            RenameFailure.DENIED -> "Ce compte n’est pas autorisé à renommer cette fiche."
            RenameFailure.NETWORK -> "Connexion impossible. Vérifiez votre réseau et réessayez."
            RenameFailure.UNAVAILABLE -> "Le renommage est momentanément indisponible. Réessayez."
            RenameFailure.EXPIRED -> "Le formulaire a expiré. Rechargez la fiche."
            // With no failure, the error line shows "Préparation…" while the form is preparing and
            // is hidden otherwise.
            null -> if (form.preparing) "Préparation…" else ""
        }
        renameError.visibility = if (renameError.text.isEmpty()) GONE else VISIBLE
        renameSave.text = if (form.saving) "Enregistrement…" else "Enregistrer"
        // Saving needs a loaded snapshot; CONFLICT and EXPIRED need a reload first and DENIED
        // cannot succeed, while INVALID_NAME, NETWORK and UNAVAILABLE still allow another save.
        renameSave.isEnabled = !busy && state.connected && form.snapshot != null &&
            form.failure !in listOf(RenameFailure.CONFLICT, RenameFailure.DENIED, RenameFailure.EXPIRED)
        // Reload appears only for the two failures whose messages ask the user to reload the
        // record.
        renameReload.visibility = if (form.failure == RenameFailure.CONFLICT || form.failure == RenameFailure.EXPIRED) VISIBLE else GONE
        renameReload.isEnabled = !busy
        // Cancel stays available while preparing and is locked only while a save is in flight.
        renameCancel.isEnabled = !form.saving
    }

    private fun renderBody() {
        // Detaches every child, including the reused map, search row and inventory column, which
        // site re-adds.
        body.removeAllViews()
        // Each record builder sets its own subtitle; the line is hidden after the build if none
        // did.
        subtitle.text = ""
        when (val data = state.data) {
            // No data and no target leave the body empty; a target without data shows the sign-in,
            // loading or error message.
            null -> if (state.target != null) empty()
            is RecordData.Beacon -> beacon(data)
            is RecordData.MaterialLocation -> materialLocation(data)
            is RecordData.Material -> material(data)
            is RecordData.Site -> site(data)
            is RecordData.Gateway -> gateway(data)
        }
        subtitle.visibility = if (subtitle.text.isEmpty()) GONE else VISIBLE
    }

    private fun empty() {
        // Being signed out takes precedence over loading and over other errors, so an expired
        // session always offers sign-in.
        val signedOut = state.session == null || state.error == AccountError.SESSION_EXPIRED
        val location = state.target?.showLocation == true
        body.addView(GeoUi.text(context, when {
            signedOut -> "Connectez-vous à votre compte pour consulter cette fiche."
            // A target that asks for the location view gets the material-location strings; any
            // other target gets the generic ones.
            state.loading -> if (location) context.getString(R.string.material_location_loading) else "Chargement de la fiche…"
            else -> state.error?.let { context.getString(AccountMessages.error(it)) }
                ?: if (location) context.getString(R.string.material_location_offline) else "Connexion requise pour charger cette fiche."
        }, 14).apply { setPadding(0, dp(20), 0, dp(12)) })
        // Sign-in replaces Retry when signed out; while loading neither button is shown.
        if (signedOut) body.addView(GeoUi.button(context, "Se connecter", primary = true) { onSignIn() }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        else if (!state.loading) body.addView(GeoUi.button(context, "Réessayer", R.drawable.ic_ui_refresh) { onRefresh() }, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
    }

    private fun beacon(data: RecordData.Beacon) {
        val beacon = data.beacon
        subtitle.text = ClientBeaconPresentation.subtitle(context, beacon)
        // With telemetry, battery is estimated from the voltage reading, and each value shows "—"
        // with its date also "—" when the reading is missing; without telemetry a single notice
        // replaces both metrics.
        if (data.telemetryAvailable) body.addView(RecordUi.metrics(context, listOf(
            RecordUi.Metric("Batterie (estimée)", DashboardTelemetry.battery(beacon.voltage?.value)?.let { "$it %" } ?: "—", date(beacon.voltage?.measuredAt), R.drawable.ic_ui_battery),
            RecordUi.Metric("Température", beacon.temperature?.let { "%.1f °C".format(Locale.FRANCE, it.value) } ?: "—", date(beacon.temperature?.measuredAt), R.drawable.ic_ui_temperature),
        )), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        else body.addView(GeoUi.text(context, "Mesures momentanément indisponibles.", 12, color = R.color.text_secondary).apply { setPadding(0, dp(10), 0, 0) })
        body.addView(RecordUi.section(context, "Activité"))
        // The detail joins the communication label and the BLE source with " · ", skipping null
        // parts, so both missing gives an empty detail.
        body.addView(RecordUi.relation(context, "Communication BLE", date(beacon.lastCommunicationAt), R.drawable.ic_ui_radio,
            listOfNotNull(ClientBeaconPresentation.communication(context, beacon.communication), beacon.bleSourceLabel).joinToString(" · ")))
        body.addView(GeoUi.divider(context))
        body.addView(RecordUi.relation(context, "Dernière position", beacon.lastKnownPosition?.let { date(it.detectedAt) } ?: "Aucune position connue", R.drawable.ic_ui_pin,
            listOfNotNull(freshnessLabel(beacon.locationFreshness), beacon.lastKnownPosition?.sourceLabel).joinToString(" · ")))
        // The map button is offered only when the beacon has a location proof.
        if (beacon.hasLocationProof) mapButton(beacon.id)
        body.addView(RecordUi.section(context, "Matériel associé"))
        val material = data.material
        // An unavailable association is checked before a null material, so a failed lookup is not
        // shown as "no material associated".
        when {
            !data.associationAvailable -> body.addView(GeoUi.text(context, "Association momentanément indisponible.", 13))
            material == null -> body.addView(GeoUi.text(context, "Aucun matériel associé à ce beacon.", 13))
            else -> body.addView(RecordUi.relation(context, ClientBeaconPresentation.category(context, material.category), material.name,
                GeoUi.categoryIcon(material.category), material.reference) { onNavigate(RecordTarget(RecordKind.MATERIAL, material.id)) })
        }
        // The disclosure is rebuilt on each body render; its toggle callback stores the flag so
        // the section keeps its open or closed state.
        body.addView(RecordUi.disclosure(
            context, "Informations techniques", beacon.brand,
            RecordUi.information(context, listOfNotNull(
                "ID" to (beacon.publicId?.toString() ?: "—"),
                "Marque" to (beacon.brand ?: "—"),
                "Catégorie" to ClientBeaconPresentation.category(context, beacon.category),
                "Identité" to (beacon.identity ?: "—"),
                beacon.description?.takeIf(String::isNotBlank)?.let { "Description" to it },
                beacon.rssi?.let { "Signal" to "%.0f dBm".format(Locale.FRANCE, it.value) },
                beacon.voltage?.let { "Tension" to "%.2f V".format(Locale.FRANCE, it.value) },
            )),
            R.id.recordTechnicalToggle, R.id.recordTechnicalContent, technicalExpanded,
        ) { technicalExpanded = it }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    private fun materialLocation(data: RecordData.MaterialLocation) {
        val material = data.material
        // An inactive association counts as none here, so the beacon link and map button below
        // appear only for an active one.
        val association = material.association?.takeIf { it.active }
        subtitle.text = "ID ${material.publicId ?: "—"} · ${ClientBeaconPresentation.category(context, material.category)}"
        body.addView(RecordUi.section(context, "Localisation"))
        val position = data.position
        if (position != null) {
            body.addView(RecordUi.relation(context, context.getString(R.string.material_last_position), date(position.detectedAt), R.drawable.ic_ui_pin,
                listOfNotNull(freshnessLabel(data.freshness), position.sourceLabel, position.radiusMeters?.let { "± ${it.toInt()} m" }).joinToString(" · ")))
        } else body.addView(GeoUi.text(context, when {
            association == null -> context.getString(R.string.material_no_active_beacon)
            data.lookupUnavailable -> context.getString(R.string.material_location_unavailable)
            else -> context.getString(R.string.material_no_location)
        }, 13).apply { setPadding(0, 0, 0, dp(8)) })
        association?.let { current ->
            body.addView(GeoUi.divider(context))
            body.addView(RecordUi.relation(context, "Beacon associé", current.beaconName, R.drawable.ic_ui_radio, current.hardwareId) {
                onNavigate(RecordTarget(RecordKind.BEACON, current.beaconId))
            })
            // The map button needs both an active beacon and a known position.
            if (position != null) mapButton(current.beaconId)
        }
        // Always present, so the full material record can be opened from the location view.
        body.addView(GeoUi.button(context, context.getString(R.string.material_open_record), R.drawable.ic_ui_chevron) { onNavigate(RecordTarget(RecordKind.MATERIAL, material.id)) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) })
    }

    private fun material(data: RecordData.Material) {
        val material = data.detail.material
        subtitle.text = "ID ${material.publicId ?: "—"} · ${ClientBeaconPresentation.category(context, material.category)}"
        // The photo appears only when the material has a photo version.
        if (material.photoVersion != null) body.addView(CatalogView.photo(context, material, data.detail.photo), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        body.addView(RecordUi.section(context, "Informations"))
        body.addView(RecordUi.information(context, listOf("Référence" to (material.reference ?: "—"), "Notes" to (material.notes ?: "—"))))
        // The site label falls back to "Non défini" without a site id and "Site indisponible" with
        // an id but no name; an archived site adds " · Site archivé conservé", for example "Site
        // indisponible · Site archivé conservé".
        val siteName = (material.expectedSiteName ?: if (material.expectedSiteId == null) "Non défini" else "Site indisponible") +
            if (material.siteArchived) " · Site archivé conservé" else ""
        // An archived site gets no id, so its relation is shown without a navigation action.
        val siteId = material.expectedSiteId?.takeIf { !material.siteArchived }
        body.addView(RecordUi.relation(context, "Site attendu", siteName, R.drawable.ic_ui_building,
            action = siteId?.let { { onNavigate(RecordTarget(RecordKind.SITE, it)) } }))
        body.addView(RecordUi.section(context, "Beacon associé"))
        val association = material.association
        if (association == null) body.addView(GeoUi.text(context, "Sans beacon associé", 13))
        else {
            // A retired beacon is still listed and navigable, but only an active one gets the map
            // button.
            body.addView(RecordUi.relation(context, if (association.active) "Beacon actif" else "Beacon retiré du service", association.beaconName,
                R.drawable.ic_ui_radio, association.hardwareId) { onNavigate(RecordTarget(RecordKind.BEACON, association.beaconId)) })
            if (association.active) mapButton(association.beaconId)
        }
        val history = data.detail.history
        body.addView(RecordUi.disclosure(
            context, "Historique des associations",
            history?.let { "${it.size} association${if (it.size > 1) "s" else ""}" } ?: "Indisponible",
            GeoUi.column(context).apply {
                when {
                    history == null -> addView(GeoUi.text(context, "Historique momentanément indisponible.", 13))
                    history.isEmpty() -> addView(GeoUi.text(context, "Aucune association enregistrée.", 13))
                    else -> history.forEachIndexed { index, item ->
                        if (index > 0) addView(GeoUi.divider(context))
                        addView(GeoUi.text(context, item.beaconName, 13, true, R.color.text_heading).apply { setPadding(0, dp(8), 0, 0) })
                        addView(RecordUi.information(context, listOf(
                            "Début" to if (item.timePrecision == "UNKNOWN_LEGACY") "Date historique inconnue" else date(item.startsAt),
                            "Fin" to when {
                                item.endsAt != null -> date(item.endsAt)
                                item.endReason == null -> "Association en cours"
                                else -> "Date inconnue"
                            },
                            "Identifiant" to (item.hardwareId ?: "—"),
                            "Événement" to CatalogView.endReason(item.endReason),
                        )))
                    }
                }
            },
            R.id.recordHistoryToggle, R.id.recordHistoryContent, historyExpanded,
        ) { historyExpanded = it }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        body.addView(RecordUi.information(context, listOf("Créé le" to date(material.createdAt), "Mis à jour le" to date(material.updatedAt))))
    }

    private fun site(data: RecordData.Site) {
        val site = data.detail.site
        subtitle.text = "ID ${site.publicId ?: "—"} · ${CatalogView.siteType(site.type)}"
        // The site counts as evaluated only when geographicEvaluation is exactly "AVAILABLE".
        val evaluated = site.geographicEvaluation == "AVAILABLE"
        // Present and missing counts may be null and then show "—", while the expected count is
        // always shown.
        if (evaluated) body.addView(GeoUi.metrics(context, listOf(
            site.expected.toString() to "Attendus", (site.present?.toString() ?: "—") to "Présents", (site.missing?.toString() ?: "—") to "Manquants",
        )), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        body.addView(GeoUi.text(context, if (evaluated) "Zone : ${site.geofenceName ?: "Sans zone"}" else "${site.expected} attendus · Présence non évaluée",
            12, color = R.color.text_secondary).apply { setPadding(0, dp(10), 0, 0) })
        // As in the catalog, only an evaluated site gets its map and its status filter.
        if (evaluated) body.addView(map ?: BeaconMapView(context).also { created ->
            map = created; created.id = R.id.recordMap; created.setActive(active)
            // Tapping a marker opens that beacon's record, as a row tap does.
            created.onMarkerSelected = { onNavigate(RecordTarget(RecordKind.BEACON, it)) }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(240)).apply { topMargin = dp(10) })
        // The heading counts all the site's rows, not just those left after search and filtering.
        body.addView(RecordUi.section(context, "Inventaire (${data.detail.rows.size})"))
        siteFilters.visibility = if (evaluated) VISIBLE else GONE
        // The search and filter row is shown only when the site has rows to search.
        if (data.detail.rows.isNotEmpty()) body.addView(siteTools, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        body.addView(inventory)
        // The inventory column is filled here and afterwards refilled on its own by the search
        // watcher and the status chooser.
        renderInventory(data)
    }

    /** Rows of the site's inventory, and the map's markers, that pass the search and the status filter. */
    private fun renderInventory(data: RecordData.Site) {
        // Recomputed here because this method is also called from the search watcher and the
        // status chooser, outside site().
        val evaluated = data.detail.site.geographicEvaluation == "AVAILABLE"
        // rows is the subset that CatalogFilters.inventory keeps for the current query and status.
        val rows = CatalogFilters.inventory(data.detail.rows, siteQuery, siteStatus)
        inventory.removeAllViews()
        siteFilters.text = if (siteStatus == "ALL") "Filtres" else "Filtres (1)"
        // Markers are built from the filtered rows, so the map follows the search and status
        // filter.
        if (evaluated) map?.renderMarkers(CatalogView.markers(rows, ::date), data.detail.zone)
        // A site with no rows at all says so; rows filtered down to none say "no result" when a
        // query was typed and "no element with these filters" when only the status filter emptied
        // the list.
        if (data.detail.rows.isEmpty()) inventory.addView(GeoUi.text(context, "Aucun beacon affecté à ce site.", 13))
        else if (rows.isEmpty()) inventory.addView(GeoUi.text(context, if (siteQuery.isBlank()) "Aucun élément avec ces filtres." else "Aucun résultat pour cette recherche.", 13))
        rows.forEachIndexed { index, row ->
            if (index > 0) inventory.addView(GeoUi.divider(context))
            // Without a geographic evaluation every row reads "Non évalué" instead of its status.
            inventory.addView(RecordUi.relation(context, if (evaluated) CatalogView.status(row.status) else "Non évalué", row.name,
                GeoUi.categoryIcon(row.category), "BLE ${date(row.communicationAt)} · ${row.lastLocation}") {
                onNavigate(RecordTarget(RecordKind.BEACON, row.beaconId))
            })
        }
    }

    private fun chooseStatus() {
        // Any previous dialog is dismissed first, so at most one chooser stays open.
        chooser?.dismiss()
        chooser = GeoUi.select(context, "Statut dans l’inventaire", CatalogView.inventoryStatuses, siteStatus, CatalogView::inventoryStatusLabel) {
            // A choice updates siteStatus and refills only the inventory, keeping the rest of the
            // body.
            siteStatus = it; (state.data as? RecordData.Site)?.let(::renderInventory)
        }
    }

    private fun gateway(data: RecordData.Gateway) {
        val gateway = data.gateway
        // The subtitle shows the public id, or "—", with the gateway's active state.
        subtitle.text = "ID ${gateway.publicId ?: "—"} · ${if (gateway.active) "Active" else "Inactive"}"
        body.addView(RecordUi.section(context, "Gateway"))
        body.addView(RecordUi.information(context, listOf(
            "Fabricant" to (gateway.manufacturer ?: "—"),
            "Modèle" to CatalogView.gatewayModel(gateway),
            "IMEI / identifiant" to gateway.externalId,
            "Communication" to date(gateway.lastCommunicationAt),
            "Batterie" to (gateway.battery?.let { "$it %" } ?: "—"),
            "Mesurée le" to date(gateway.batteryAt),
            "Téléphone SIM" to (gateway.simPhone ?: "—"),
            "Position fixe" to (gateway.position?.let { "${it.latitude}, ${it.longitude}" } ?: "Non définie"),
        )))
        // The site row is navigable only when the gateway has a site id.
        body.addView(RecordUi.relation(context, "Site", gateway.siteName ?: "Non défini", R.drawable.ic_ui_building,
            action = gateway.siteId?.let { { onNavigate(RecordTarget(RecordKind.SITE, it)) } }))
    }

    private fun mapButton(beaconId: String) {
        // Each call adds a full-width button that asks the owner to show the given beacon on the
        // map.
        body.addView(GeoUi.button(context, context.getString(R.string.material_show_on_map), R.drawable.ic_ui_pin, true) { onBeaconMap(beaconId) }.apply { id = R.id.recordOpenMap },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) })
    }

    /**
     * Day, month, year and time in the account's zone, falling back to UTC; null gives —.
     */
    private fun date(value: Instant?): String = value?.let {
        // The formatter gives a two-digit day and month, a four-digit year and 24-hour time; a
        // missing zone uses UTC, and a zone id that ZoneId.of rejects also falls back to UTC
        // through runCatching instead of throwing.
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)
            .withZone(runCatching { ZoneId.of(state.timezone ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))).format(it)
    } ?: "—"

    /**
     * Converts dp to pixels through GeoUi.dp for this view's context.
     */
    private fun dp(value: Int) = GeoUi.dp(context, value)

    /** An outlined box, without its own hint, around a 48 dp field. */
    private fun outlined(field: TextInputEditText) = TextInputLayout(context, null, com.google.android.material.R.attr.textInputStyle).apply {
        // The hint is turned off, since each form labels its own field, and the stroke stays one
        // dp wide when focused.
        isHintEnabled = false; boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        boxStrokeWidth = dp(1); boxStrokeWidthFocused = dp(1)
        addView(field, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
    }

    /** Disposes the map and closes the status chooser when the view leaves the window. */
    override fun onDetachedFromWindow() { map?.dispose(); map = null; chooser?.dismiss(); chooser = null; super.onDetachedFromWindow() }
}
