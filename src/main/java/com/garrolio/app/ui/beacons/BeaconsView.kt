/*
 * Shows a signed-in client's beacons as a filterable list or map, with group selection, search, a
 * BLE-communication filter and preview panels over the map. Callers push a ClientBeaconsState
 * through render, which resets dialogs, map and local choices when the session or groups change,
 * then calls renderContent. renderContent rebuilds the visible list, labels, notices and the state
 * panel from that state plus the local query, filter, selected and collapsed groups. Map markers,
 * list taps and openBeacon end in showPreview or showDetails, which hand a beacon id to the record
 * listener. The group selection survives a saved instance state only for the same client and
 * revision.
 */
package com.garrolio.app.ui.beacons

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrolio.app.R
import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.account.AccountServices
import com.garrolio.app.beacons.BeaconCompleteness
import com.garrolio.app.beacons.BeaconFilter
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.ClientBeacon
import com.garrolio.app.beacons.ClientBeaconFilter
import com.garrolio.app.beacons.ClientBeaconGroup
import com.garrolio.app.beacons.ClientBeaconsState
import com.garrolio.app.databinding.ViewBeaconsBinding
import com.garrolio.app.ui.components.GeoStateView
import com.garrolio.app.ui.components.GeoUi
import com.garrolio.app.ui.records.BeaconPreviewPanel
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class BeaconsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * FrameLayout.
     */
    private val binding =
        ViewBeaconsBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * The second lambda toggles whether a group id is collapsed, then re-renders so the adapter
     * regroups the rows.
     */
    private val adapter = ClientBeaconAdapter(::showDetails) { id ->
        collapsedGroups = if (id in collapsedGroups) {
            collapsedGroups - id
        } else {
            collapsedGroups + id
        }
        renderContent()
    }
    private var state = ClientBeaconsState()
    private var filter = BeaconFilter.ALL
    private var query = ""
    /**
     * Null means every group is shown. An empty set is a real choice of no groups and is kept
     * apart from null.
     */
    private var selectedGroups: Set<String>? = null
    private var collapsedGroups: Set<String> = emptySet()
    /**
     * Saved bundle held until a READY state arrives, because the group ids it refers to are only
     * known then.
     */
    private var restoredGroups: Bundle? = null

    // Set while the search field is cleared programmatically so the watcher ignores it.
    private var applyingSearch = false
    private var searchExpanded = false
    private var onRefresh: () -> Unit = {}
    private var onSignIn: () -> Unit = {}
    private var onRecord: (String) -> Unit = {}
    private var groupsDialog: AlertDialog? = null
    private var filtersDialog: AlertDialog? = null
    private var detailsDialog: AlertDialog? = null
    private var map: BeaconMapView? = null
    private var preview: BeaconPreviewPanel? = null
    /**
     * Ids of the last rendered filtered list. A change in them closes the preview, whose beacon
     * may no longer be listed.
     */
    private var renderedIds: List<String> = emptyList()
    private var active = false
    /**
     * Beacon id requested by openBeacon, consumed by renderContent once the list is ready and the
     * map is shown.
     */
    private var pendingFocus: String? = null

    /**
     * Factory used the first time the map is needed. Replacing it changes which view renderContent
     * places in the map container.
     */
    internal var createMap: () -> BeaconMapView = { BeaconMapView(context) }

    var isMapMode: Boolean
        get() = binding.beaconDisplayMode.checkedButtonId == R.id.beaconModeMap
        set(value) {
            // Checking a button fires the listener registered in init, which re-renders when the
            // new button becomes checked.
            binding.beaconDisplayMode.check(
                if (value) R.id.beaconModeMap else R.id.beaconModeList,
            )
        }

    init {
        // With a font scale above 1.25 the filter button is narrowed to 48dp and the mode buttons
        // lose their text. Their labels move into content descriptions so screen readers still
        // announce them.
        if (resources.configuration.fontScale > 1.25f) {
            binding.beaconFilterButton.apply {
                layoutParams = layoutParams.apply {
                    width = GeoUi.dp(context, 48)
                }
            }
            binding.beaconModeList.contentDescription =
                context.getString(R.string.beacon_mode_list)
            binding.beaconModeMap.contentDescription =
                context.getString(R.string.beacon_mode_map)
            binding.beaconModeList.text = ""
            binding.beaconModeMap.text = ""
        }
        binding.beaconList.layoutManager = LinearLayoutManager(context)
        binding.beaconList.adapter = adapter
        // No item animator, so rows do not animate each time renderContent pushes a new list.
        binding.beaconList.itemAnimator = null
        binding.beaconSearchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Skipped while render clears the field itself, so the watcher does not re-render
                // with a half-reset state.
                if (!applyingSearch) {
                    query = s?.toString().orEmpty()
                    renderContent()
                }
            }
        })
        binding.beaconFilterButton.setOnClickListener {
            // Labels are read by position, so they must stay in the same order as
            // BeaconFilter.entries.
            val choices = BeaconFilter.entries
            val labels = arrayOf(
                context.getString(R.string.client_beacons_filter_all),
                context.getString(R.string.client_beacons_filter_recent),
                context.getString(R.string.client_beacons_filter_old),
                context.getString(R.string.client_beacons_filter_unknown),
            )
            filtersDialog?.dismiss()
            filtersDialog = MaterialAlertDialogBuilder(context)
                .setTitle("Communication BLE")
                .setSingleChoiceItems(labels, choices.indexOf(filter)) { dialog, which ->
                    filter = choices[which]
                    dialog.dismiss()
                    renderContent()
                }
                .setNegativeButton(R.string.client_beacons_close, null)
                .show()
        }
        binding.refreshBeacons.setOnClickListener { onRefresh() }
        binding.beaconSearchToggle.setOnClickListener {
            searchExpanded = !searchExpanded
            renderContent()
        }
        binding.beaconGroupsButton.setOnClickListener { showGroups() }
        // The toggle group also reports the button being unchecked. Only the checked event
        // re-renders, giving one render per mode switch.
        binding.beaconDisplayMode.addOnButtonCheckedListener { _, _, checked ->
            if (checked) renderContent()
        }
        binding.beaconMapRecenter.setOnClickListener {
            // Recenters on the currently filtered beacons, the same list the map was last rendered
            // with.
            map?.render(filteredBeacons(), fit = true)
        }
        renderContent()
    }

    fun setOnRefreshListener(listener: () -> Unit) { onRefresh = listener }

    fun setOnSignInListener(listener: () -> Unit) { onSignIn = listener }

    fun setOnRecordClickListener(listener: (String) -> Unit) { onRecord = listener }

    /**
     * The map is active only while this view is active and in map mode. renderContent applies the
     * same rule after every render.
     */
    fun setActive(value: Boolean) {
        active = value
        map?.setActive(value && isMapMode)
    }

    /**
     * Clears the group selection, query and filter so the requested beacon cannot be hidden by
     * them, then switches to map mode. The watcher still runs on this setText, but the query is
     * already blank.
     */
    fun openBeacon(id: String) {
        selectedGroups = null
        query = ""
        filter = BeaconFilter.ALL
        binding.beaconSearchEdit.setText("")
        isMapMode = true
        // Set before the final render so that render can look the beacon up and open it.
        pendingFocus = id
        renderContent()
    }

    fun render(value: ClientBeaconsState) {
        // The groups dialog holds a draft built from the old groups, so it is closed when groups,
        // session or readiness change.
        val sameGroups = state.groups == value.groups
        if (!sameGroups ||
            state.session != value.session ||
            value.status != BeaconListStatus.READY
        ) {
            groupsDialog?.dismiss()
            groupsDialog = null
            dismissPreview()
        }
        // Beacons, materials or association availability changing can make the open preview stale,
        // so it is closed.
        val sameFacts =
            state.beacons == value.beacons &&
                state.materialsByBeacon == value.materialsByBeacon &&
                state.associationsAvailable == value.associationsAvailable
        if (!sameFacts) dismissPreview()
        val sameSession = state.session == value.session
        // Leaving READY or changing session closes the filter and details dialogs and disposes the
        // map. renderContent creates a new map when it is next needed.
        if (!sameSession || value.status != BeaconListStatus.READY) {
            filtersDialog?.dismiss()
            filtersDialog = null
            detailsDialog?.dismiss()
            detailsDialog = null
            clearMap()
        }
        // A new session resets every local choice: groups, collapse state, pending focus, filter,
        // query and search expansion.
        if (!sameSession) {
            selectedGroups = null
            collapsedGroups = emptySet()
            pendingFocus = null
            filter = BeaconFilter.ALL
            query = ""
            searchExpanded = false
            // The flag stays set only around setText, so the watcher ignores this programmatic
            // clear.
            applyingSearch = true
            binding.beaconSearchEdit.setText("")
            applyingSearch = false
        }
        // Assigned only after the comparisons above, which need the previous state.
        state = value
        val groups = state.groups
        if (groups == null) {
            selectedGroups = null
            collapsedGroups = emptySet()
        } else {
            val ids = groups.groups.map { it.id }.toSet()
            val currentSelection = selectedGroups
            // Drops ids that no longer exist. If a non-empty selection loses every id it falls
            // back to null (all groups). Example: selection {a, b} with new ids {c} gives an empty
            // intersection and so null. An explicitly empty selection stays empty.
            selectedGroups = currentSelection?.intersect(ids)
                ?.takeIf { it.isNotEmpty() || currentSelection.isEmpty() }
            collapsedGroups = collapsedGroups.intersect(ids)
        }
        // Runs after pruning, so a pending saved selection can override it. It returns early
        // unless the new state is READY.
        applyRestoredGroups()
        renderContent()
    }

    private fun renderContent() {
        val ready = state.status == BeaconListStatus.READY
        // Empty unless the status is READY, so every count and visibility below treats other
        // statuses as no beacons.
        val searched = filteredBeacons()
        val ids = searched.map(ClientBeacon::id)
        if (renderedIds != ids) {
            dismissPreview()
            renderedIds = ids
        }
        adapter.show(
            searched,
            state.groups,
            selectedGroups,
            collapsedGroups,
            query.isNotBlank(),
        )
        binding.beaconGroupsButton.visibility = if (ready) VISIBLE else GONE
        binding.beaconGroupsButton.isEnabled = state.groups != null
        // No groups shows the unavailable label, and a null selection shows the all label with the
        // group count. One selected group shows its coloured label counted from the filtered list,
        // and several selected groups show a plural count.
        binding.beaconGroupsButton.text = state.groups?.let { groups ->
            selectedGroups?.let { selected ->
                if (selected.size == 1) {
                    groups.groups.find { it.id in selected }?.let { group ->
                        groupLabel(group, searched.size)
                    } ?: ""
                } else {
                    resources.getQuantityString(
                        R.plurals.beacon_groups_selected,
                        selected.size,
                        selected.size,
                    )
                }
            } ?: "${context.getString(R.string.beacon_groups_all)} · ${groups.groups.size}"
        } ?: context.getString(R.string.beacon_groups_unavailable_label)
        binding.resultCount.text = resources.getQuantityString(
            R.plurals.business_beacon_count,
            searched.size,
            searched.size,
        )
        binding.refreshProgress.visibility = if (state.refreshing) VISIBLE else GONE
        binding.refreshBeacons.isEnabled = !state.refreshing && state.session != null
        binding.beaconSearchEdit.isEnabled = ready
        binding.beaconSearchToggle.isEnabled = ready
        binding.beaconFilterButton.isEnabled = ready
        // Reset on every render, so the large-font branch below has to clear the text again each
        // time.
        binding.beaconFilterButton.text = if (filter == BeaconFilter.ALL) "Filtres" else "Filtres (1)"
        binding.beaconFilterButton.contentDescription =
            "Filtres de communication BLE · ${if (filter == BeaconFilter.ALL) "Tous" else filter.name}"
        if (resources.configuration.fontScale > 1.25f) {
            binding.beaconFilterButton.text = ""
        }
        binding.beaconDisplayMode.visibility = if (ready) VISIBLE else GONE
        // In map mode the search row is hidden only when search is collapsed, the query is blank
        // and no filter is set. Otherwise the active criteria stay visible.
        binding.beaconQueryRow.visibility = if (
            isMapMode &&
            !searchExpanded &&
            query.isBlank() &&
            filter == BeaconFilter.ALL
        ) GONE else VISIBLE
        // The preview belongs to the map, so switching to the list removes it.
        if (!isMapMode) dismissPreview()
        binding.beaconList.visibility = if (ready && searched.isNotEmpty() && !isMapMode) {
            VISIBLE
        } else {
            GONE
        }
        binding.beaconListPanel.visibility = binding.beaconList.visibility
        // The state panel is hidden in map mode even with no results. The READY branch below still
        // fills it, but it only shows in list mode.
        binding.beaconState.visibility = if (ready && (searched.isNotEmpty() || isMapMode)) {
            GONE
        } else {
            VISIBLE
        }
        binding.beaconMapContainer.visibility = if (ready && isMapMode) VISIBLE else GONE
        binding.beaconMapControls.visibility = if (ready && isMapMode) VISIBLE else GONE
        // The map is created once, wired to preview and group callbacks, and reused until clearMap
        // disposes it.
        if (ready && isMapMode) {
            var created = map
            if (created == null) {
                created = createMap().apply {
                    useNativeSelection()
                    onBeaconSelected = ::showPreview
                    onGroupSelected = ::showGroup
                }
                binding.beaconMapContainer.addView(
                    created,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
                )
                map = created
            }
            // Example: 10 filtered beacons of which 7 have a last known position reads "7 sur la
            // carte · 3 sans position".
            val located = searched.count { it.lastKnownPosition != null }
            binding.beaconMapCount.text =
                "$located sur la carte · ${searched.size - located} sans position\n" +
                    "Dernières positions connues"
            val focusId = pendingFocus
            // The focus is looked up in all loaded beacons, not the filtered list. openBeacon has
            // cleared the filters, though group filtering from state.groups still applies to the
            // map.
            val focus = focusId?.let {
                state.beacons.find { beacon -> beacon.id == it }
            }
            created.render(searched, focus?.id)
            if (focus != null) {
                pendingFocus = null
                // A focused beacon without a position cannot be shown on the map, so it opens the
                // record instead of a preview.
                if (focus.lastKnownPosition == null) showDetails(focus) else showPreview(focus)
            } else if (focusId != null && !state.refreshing) {
                pendingFocus = null
                detailsDialog?.dismiss()
                detailsDialog = MaterialAlertDialogBuilder(context)
                    .setTitle("Beacon indisponible")
                    .setMessage(
                        "Ce beacon ne figure pas dans la liste actuellement chargée pour ce compte. Actualisez la liste pour réessayer.",
                    )
                    .setPositiveButton(R.string.client_beacons_close, null)
                    .show()
            }
        }
        map?.setActive(active && isMapMode)
        // A cached-data error takes priority over the partial-list notice. The groups-unavailable
        // line is added independently, and empty entries are dropped before joining.
        val notices = listOf(
            if (ready && state.error != null) {
                "${context.getString(R.string.client_beacons_cached)}\n" +
                    context.getString(AccountMessages.error(state.error!!))
            } else if (ready && state.completeness != BeaconCompleteness.COMPLETE) {
                context.getString(R.string.client_beacons_partial)
            } else {
                ""
            },
            if (ready && state.groups == null) {
                context.getString(R.string.beacon_groups_unavailable)
            } else {
                ""
            },
        ).filter(String::isNotEmpty).joinToString("\n")
        binding.beaconNotice.text = notices
        binding.beaconNotice.isVisible = notices.isNotEmpty()
        when (state.status) {
            BeaconListStatus.SIGN_IN_REQUIRED -> {
                showState(
                    GeoStateView.Type.EMPTY,
                    R.string.client_beacons_sign_in_title,
                    R.string.client_beacons_sign_in_body,
                )
                // When an error is present this second call replaces the generic sign-in body with
                // the error's text.
                state.error?.let {
                    showState(
                        GeoStateView.Type.EMPTY,
                        R.string.client_beacons_sign_in_title,
                        errorBody(it),
                    )
                }
                binding.beaconState.setAction(context.getString(R.string.account_sign_in)) {
                    onSignIn()
                }
            }
            BeaconListStatus.CHECKING_ACCOUNT,
            BeaconListStatus.LOADING,
            ->
                showState(
                    GeoStateView.Type.LOADING,
                    R.string.beacons_loading_title,
                    R.string.beacons_loading_body,
                )
            BeaconListStatus.ERROR -> {
                showState(
                    if (state.error == AccountError.NETWORK) {
                        GeoStateView.Type.OFFLINE
                    } else {
                        GeoStateView.Type.ERROR
                    },
                    R.string.beacons_error_title,
                    state.error?.let(::errorBody) ?: R.string.beacons_error_body,
                )
                binding.beaconState.setAction(context.getString(R.string.client_beacons_retry)) {
                    onRefresh()
                }
            }
            BeaconListStatus.READY -> {
                // Distinguishes a client with no beacons from a search or filter that excludes
                // them all. When a group selection exists, that case uses the groups message.
                if (searched.isEmpty()) {
                    if (state.beacons.isEmpty()) {
                        showState(
                            GeoStateView.Type.EMPTY,
                            R.string.client_beacons_empty_title,
                            R.string.client_beacons_empty_body,
                        )
                    } else {
                        showState(
                            GeoStateView.Type.EMPTY,
                            R.string.client_beacons_no_result_title,
                            if (selectedGroups != null) {
                                R.string.beacon_groups_empty_body
                            } else {
                                R.string.client_beacons_no_result_body
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Search text and BLE filter only, without group filtering. showGroups counts per group from
     * this list.
     */
    private fun matchingBeacons(): List<ClientBeacon> =
        ClientBeaconFilter.apply(state.beacons, query, filter)

    private fun filteredBeacons(): List<ClientBeacon> {
        if (state.status != BeaconListStatus.READY) return emptyList()
        val textFiltered = matchingBeacons()
        // Group filtering is applied only when groups are loaded. Otherwise the text-filtered list
        // is returned unchanged.
        return state.groups?.filter(textFiltered, selectedGroups) ?: textFiltered
    }

    private fun groupLabel(
        group: ClientBeaconGroup,
        count: Int,
    ): CharSequence = SpannableString("●  ${group.name} ($count)").apply {
        // Only the leading dot, span 0 to 1, takes the group's colour.
        setSpan(ForegroundColorSpan(Color.parseColor(group.color)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun showGroups() {
        // The button is disabled without groups. This return also covers a click racing a state
        // change.
        val groups = state.groups ?: return
        val ids = groups.groups.map(ClientBeaconGroup::id)
        // A null selection starts the draft with every group checked. Dialog clicks edit only the
        // draft until Apply.
        val draft = (selectedGroups ?: ids.toSet()).toMutableSet()
        // Counts reflect the current search and BLE filter but ignore the group selection, so each
        // row shows what choosing that group would yield.
        val counts = matchingBeacons().groupingBy { groups.groupId(it.id) }.eachCount()
        val labels = groups.groups.map { group ->
            groupLabel(group, counts[group.id] ?: 0)
        }.toTypedArray()
        groupsDialog?.dismiss()
        groupsDialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.beacon_groups_title)
            .setMultiChoiceItems(labels, BooleanArray(ids.size) { ids[it] in draft }) { _, which, checked ->
                if (checked) draft += ids[which] else draft -= ids[which]
            }
            .setPositiveButton(R.string.beacon_groups_apply) { _, _ ->
                if (state.groups == groups && state.status == BeaconListStatus.READY) {
                    // Checking every group stores null rather than a full set. Example: 3 groups
                    // all checked gives size 3 equals 3, so null. Two checked stores those two,
                    // and none checked stores an empty set.
                    selectedGroups = draft.toSet().takeIf { it.size != ids.size }
                    dismissPreview()
                    renderContent()
                }
            }
            .setNeutralButton(R.string.beacon_groups_all) { _, _ ->
                selectedGroups = null
                dismissPreview()
                renderContent()
            }
            .setNegativeButton(R.string.beacon_groups_cancel, null)
            .show()
    }

    private fun dismissPreview() {
        // Removes the panel and tells the map to stop reserving space for it.
        preview?.let(::removeView)
        preview = null
        map?.keepSelectionAbove(0)
    }

    // Keeps the selected marker above the part of the map covered by the panel.
    private fun positionPreview(panel: BeaconPreviewPanel) {
        // The callback may arrive after this panel has been replaced, so it acts only while the
        // panel is still the current preview.
        panel.onHeightReady = onHeightReady@{ height ->
            if (preview !== panel) return@onHeightReady
            val mapLocation = IntArray(2)
            val panelLocation = IntArray(2)
            binding.beaconMapContainer.getLocationOnScreen(mapLocation)
            panel.getLocationOnScreen(panelLocation)
            // The panel fills this view, and its content of the reported height sits at its bottom
            // edge. Example: panel top 100, panel height 1000 and content height 300 give a
            // content top of 800. A map from 150 to 850 then keeps the selection 50px higher. A
            // content top below the map bottom is clamped to 0.
            val panelTop = panelLocation[1] + panel.height - height
            val mapBottom = mapLocation[1] + binding.beaconMapContainer.height
            map?.keepSelectionAbove((mapBottom - panelTop).coerceAtLeast(0))
        }
    }

    private fun clearMap() {
        dismissPreview()
        map?.dispose()
        map = null
        // Removes the disposed map's view so a later render adds a fresh one.
        binding.beaconMapContainer.removeAllViews()
    }

    private fun showState(
        type: GeoStateView.Type,
        title: Int,
        body: Int,
    ) = binding.beaconState.render(
        type,
        context.getString(title),
        context.getString(body),
    )

    /**
     * Invalid responses and access denial get beacon-specific texts. Every other error uses the
     * shared account message.
     */
    private fun errorBody(error: AccountError): Int = when (error) {
        AccountError.INVALID_RESPONSE -> R.string.client_beacons_bad_response
        AccountError.ACCESS_DENIED -> R.string.client_beacons_access_denied
        else -> AccountMessages.error(error)
    }

    private fun showDetails(beacon: ClientBeacon) {
        // Acts only if the beacon is still in the loaded READY list, ignoring taps from stale rows
        // or a stale focus.
        if (state.status == BeaconListStatus.READY && state.beacons.any { it.id == beacon.id }) {
            dismissPreview()
            onRecord(beacon.id)
        }
    }

    private fun showPreview(beacon: ClientBeacon) {
        // Requires the beacon in the current filtered list, so a marker tap from a stale map
        // render opens nothing.
        if (state.status != BeaconListStatus.READY ||
            filteredBeacons().none { it.id == beacon.id }
        ) return
        dismissPreview()
        // The panel's close callback and each new preview both go through dismissPreview, so at
        // most one panel is attached.
        val panel = BeaconPreviewPanel(context) { dismissPreview() }
        positionPreview(panel)
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Only the label varies. Unavailable associations offer a retry, a beacon with material
        // offers to open it, and otherwise it offers the beacon record. The action always calls
        // onRecord.
        val action = when {
            !state.associationsAvailable -> "Réessayer l’ouverture"
            beacon.id in state.materialsByBeacon -> "Ouvrir le matériel"
            else -> "Fiche du beacon"
        }
        panel.beacon(
            beacon,
            AccountServices.repository(context).state.value.account?.timezone,
            action,
        ) {
            dismissPreview()
            onRecord(beacon.id)
        }
        // Stored last, so the height callback set up by positionPreview only acts once this
        // assignment has happened.
        preview = panel
    }

    private fun showGroup(beacons: List<ClientBeacon>) {
        dismissPreview()
        val panel = BeaconPreviewPanel(context) { dismissPreview() }
        positionPreview(panel)
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Lists the beacons of a tapped map group. Picking one goes through showPreview, which
        // replaces this panel.
        panel.group(
            beacons,
            ::showPreview,
            // Zooming only helps when the group spans more than one position.
            beacons.mapNotNull { beacon ->
                beacon.lastKnownPosition?.let { it.latitude to it.longitude }
            }.distinct().takeIf { it.size > 1 }?.let {
                {
                    // Zooms to the group's beacon ids, then closes the panel so the map is
                    // unobstructed. Example: three beacons sharing one position give one distinct
                    // pair, so no zoom action is offered.
                    map?.zoomGroup(beacons.map(ClientBeacon::id))
                    dismissPreview()
                }
            },
        )
        preview = panel
    }

    /**
     * Closes every dialog and disposes the map before detaching, so nothing stays tied to a
     * detached view.
     */
    override fun onDetachedFromWindow() {
        groupsDialog?.dismiss()
        groupsDialog = null
        dismissPreview()
        filtersDialog?.dismiss()
        filtersDialog = null
        detailsDialog?.dismiss()
        detailsDialog = null
        clearMap()
        super.onDetachedFromWindow()
    }

    override fun onSaveInstanceState() = Bundle().apply {
        putParcelable("parent", super.onSaveInstanceState())
        putString("client", state.session?.clientId)
        // -1 marks a missing session. The restore compares this value with the session's revision.
        putLong("revision", state.session?.revision ?: -1)
        // Needed because a null selection and an empty selection both save an empty list.
        putBoolean("all", selectedGroups == null)
        putStringArrayList("selected", ArrayList(selectedGroups.orEmpty()))
        putStringArrayList("collapsed", ArrayList(collapsedGroups))
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
            return
        }
        // The parent's own state is restored from its nested entry. The group part waits in
        // restoredGroups until a READY state arrives.
        super.onRestoreInstanceState(state.getParcelable("parent"))
        restoredGroups = state
        applyRestoredGroups()
        renderContent()
    }

    // Restores the saved group selection only for the same client and revision.
    private fun applyRestoredGroups() {
        val bundle = restoredGroups ?: return
        if (state.status != BeaconListStatus.READY) return
        // Consumed on the first READY state even if it does not match, so an old bundle never
        // applies to a later list.
        restoredGroups = null
        if (bundle.getString("client") != state.session?.clientId ||
            bundle.getLong("revision") != state.session?.revision
        ) return
        // Without loaded groups the saved selection is discarded. Otherwise saved ids missing from
        // the current groups are dropped.
        val ids = state.groups?.groups?.map(ClientBeaconGroup::id)?.toSet() ?: return
        selectedGroups = if (bundle.getBoolean("all")) {
            null
        } else {
            bundle.getStringArrayList("selected").orEmpty().toSet().intersect(ids)
        }
        collapsedGroups = bundle.getStringArrayList("collapsed").orEmpty().toSet().intersect(ids)
    }
}
