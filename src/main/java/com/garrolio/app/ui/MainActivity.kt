/*
 * Mirrors repository and record flows into activity fields and views. Each collector extension
 * launches one coroutine in the given scope that stores the newest emitted value and then
 * refreshes the derived displays, mostly through updateRuntimeStatus. The record collector also
 * swaps between the record panel and the bottom-navigation destinations. Once launched, the
 * collectors run side by side, and the fields they write are read back by the update helpers.
 */
package com.garrolio.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrolio.app.BleScanService
import com.garrolio.app.R
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.beacons.ClientBeaconsViewModel
import com.garrolio.app.catalog.CatalogKey
import com.garrolio.app.catalog.ClientCatalogViewModel
import com.garrolio.app.catalog.MaterialQuery
import com.garrolio.app.dashboard.ClientDashboardViewModel
import com.garrolio.app.databinding.ActivityMainBinding
import com.garrolio.app.model.LiveScanDevice
import com.garrolio.app.records.MaterialCreationViewModel
import com.garrolio.app.records.RecordKind
import com.garrolio.app.records.RecordTarget
import com.garrolio.app.records.RecordViewModel
import com.garrolio.app.records.locationRecord
import com.garrolio.app.ui.account.AccountLoginActivity
import com.garrolio.app.ui.components.GeoUi
import com.garrolio.app.ui.settings.SettingsActivity
import com.garrolio.app.util.BeaconRepository
import com.garrolio.app.util.PrefsManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/*
 * Hosts the app's shell, where a bottom navigation switches between the dashboard, beacons,
 * scanner and catalog panes, and the record and material-creation overlays hide those panes while
 * they are open. onCreate connects each pane's callbacks to the activity-scoped view models. It
 * also installs one back handler that unwinds, in order, creation, record, map return, scanner and
 * catalog levels. The scanner pane shows BeaconRepository's live devices through filter, search,
 * sort and an optional frozen snapshot, refreshed by flow collectors and a one-second ticker that
 * run only while started. Every scan start goes through prepareScan, which checks resume state,
 * consent, the enabled flag and runtime permissions before starting BleScanService.
 */
class MainActivity : AppCompatActivity() {

    private var isScanServiceActive: Boolean = false
    /**
     * Stays null until the first emission, and again whenever the flow emits null.
     */
    private var scanStartedAtMillis: Long? = null
    private var pendingBatches: Int = 0

    internal fun CoroutineScope.collectRecordState() {
        launch {
            // Local to this coroutine, so the destination is restored only when a record closes,
            // not on every inactive emission; for example, the emissions active, inactive,
            // inactive call showDestination once.
            var wasVisible = false
            records.state.collect { recordState ->
                val active = recordState.target != null
                if (active) {
                    // Pile de profondeur > 1 : « Retour » ; sinon titre de l'onglet sélectionné.
                    binding.recordContent.setReturnLabel(
                        if (records.depth > 1) {
                            "Retour"
                        } else {
                            // Any tab id not listed falls back to the beacons label.
                            when (binding.bottomNavigation.selectedItemId) {
                                R.id.nav_dashboard -> "Tableau de bord"
                                R.id.nav_materials -> "Matériels"
                                R.id.nav_sites -> "Sites"
                                else -> "Mes beacons"
                            }
                        },
                    )
                    hideDestinations()
                } else if (wasVisible) {
                    showDestination(binding.bottomNavigation.selectedItemId)
                }
                binding.recordContent.visibility = if (active) View.VISIBLE else View.GONE
                binding.recordContent.render(recordState)
                binding.recordContent.setActive(active)
                // Opening a record deactivates the other two panels; closing it does not
                // reactivate them here.
                if (active) {
                    binding.beaconsContent.setActive(false)
                    binding.catalogContent.setActive(false)
                }
                wasVisible = active
            }
        }
    }

    internal fun CoroutineScope.collectScanServiceActive() {
        launch {
            BeaconRepository.isScanServiceActive.collect { active ->
                isScanServiceActive = active
                // The field is assigned first so that updateRelayAction and updateRuntimeStatus
                // read the new state.
                binding.btnStartStop.text = getString(if (active) R.string.btn_stop_scan else R.string.btn_start_scan)
                updateRelayAction()
                updateRuntimeStatus()
            }
        }
    }

    internal fun CoroutineScope.collectScanStartedAtMillis() {
        launch {
            BeaconRepository.scanStartedAtMillis.collect { startedAt ->
                scanStartedAtMillis = startedAt
                updateRuntimeStatus()
            }
        }
    }

    internal fun CoroutineScope.collectLiveDevices() {
        launch {
            BeaconRepository.liveDevices.collect { devices ->
                latestDevices = devices
                // While frozen, latestDevices still receives the newest list but only the banner
                // updates, leaving the rendered list unchanged.
                if (isFrozen) {
                    updateFreezeBanner()
                } else {
                    renderDevices()
                }
                updateRuntimeStatus()
            }
        }
    }

    internal fun CoroutineScope.collectLastSyncInfo() {
        launch {
            BeaconRepository.lastSyncInfo.collect { info ->
                lastSyncInfo = info
                updateRuntimeStatus()
            }
        }
    }

    internal fun CoroutineScope.collectPendingUploads() {
        launch {
            BeaconRepository.pendingUploads.collect { pending ->
                pendingBatches = pending
                updateRuntimeStatus()
            }
        }
    }

    /**
     * Bundle keys for state read back in onCreate and setupShell. The SORT_* values are PopupMenu
     * item ids that showSortMenu maps back to LiveSort, so they must stay distinct.
     */
    private companion object {
        const val KEY_DESTINATION = "selected_destination"
        const val KEY_SCANNER_RETURN_DESTINATION = "scanner_return_destination"
        const val KEY_SCAN_PERMISSION_PENDING = "scan_permission_pending"
        /**
         * Period of uiTicker, which reposts itself so that elapsed scan time and relative ages
         * keep advancing even when no flow emits.
         */
        const val UI_TICK_MILLIS = 1_000L
        const val SORT_STABLE = 1
        const val SORT_NAME = 2
        const val SORT_RECENT = 3
        const val SORT_SIGNAL = 4
    }

    lateinit var binding: ActivityMainBinding
    lateinit var records: RecordViewModel
    lateinit var creations: MaterialCreationViewModel
    lateinit var accountAvatar: TextView
    lateinit var clientBeacons: ClientBeaconsViewModel
    lateinit var clientDashboard: ClientDashboardViewModel
    lateinit var clientCatalog: ClientCatalogViewModel
    /**
     * Record that was open when the user jumped from it to a beacon map. The back handler reopens
     * it on mapReturnDestination. Any tab change made by the user clears it.
     */
    var mapReturnTarget: RecordTarget? = null
    /**
     * Catalog key stashed by openCatalog just before it switches tabs. showDestination consumes it
     * once and selects it instead of the tab's root key.
     */
    private var pendingCatalogKey: CatalogKey? = null
    private var mapReturnDestination = R.id.nav_materials
    /**
     * True while this code sets selectedItemId itself. The item listener then skips the creation
     * guard, skips closing records and keeps mapReturnTarget.
     */
    private var syncingRecordNavigation = false

    private lateinit var adapter: BeaconAdapter
    private lateinit var prefs: PrefsManager
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Last list emitted by BeaconRepository.liveDevices. While isFrozen, renderDevices shows
     * frozenDevices instead, but the status counts still use this list.
     */
    var latestDevices: List<LiveScanDevice> = emptyList()
    private var frozenDevices: List<LiveScanDevice> = emptyList()
    var isFrozen = false
    /**
     * Sum of detectionCount across devices at the moment of freezing. updateFreezeBanner subtracts
     * it from the current sum.
     */
    private var frozenDetectionCount = 0L
    var isScanning = false
    var lastUploadAtMillis: Long? = null
    var locationAccuracyMeters: Float? = null
    var lastLocationAtMillis: Long? = null
    /**
     * Fallback text for tvLastSync, used only while lastUploadAtMillis is null.
     */
    var lastSyncInfo = ""
    var replacementOfferShown = false
    var creationExitDialog: AlertDialog? = null

    /**
     * True between onResumeFragments and onPause. prepareScan does nothing outside that window, so
     * consent dialogs and permission prompts are launched only from a resumed activity.
     */
    private var scanActivityResumed = false
    /**
     * Set when the permission request is launched and cleared in its callback. It is saved in the
     * bundle so a recreated activity doesn't launch a second request while the first is still
     * showing.
     */
    private var permissionRequestPending = false
    /**
     * Tab that back returns to when leaving the scanner. It defaults to the dashboard and survives
     * recreation through the bundle.
     */
    private var scannerReturnDestination = R.id.nav_dashboard

    /**
     * Posted in onStart and removed in onStop, so it runs only while the activity is visible. Each
     * run updates the adapter's time-based rows and the status lines, then schedules itself again.
     */
    private val uiTicker = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            adapter.tick(now)
            updateRuntimeStatus(now)
            uiHandler.postDelayed(this, UI_TICK_MILLIS)
        }
    }

    /**
     * Current list controls of the scanner pane. Every change to one of them is followed by
     * renderDevices.
     */
    private var filter = LiveFilter.ALL
    private var sort = LiveSort.STABLE
    private var query = ""

    /**
     * The grant results are ignored, because prepareScan computes the missing permissions again
     * itself. The pending flag must be cleared first, since prepareScan returns early while it is
     * set.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        permissionRequestPending = false
        updateRelayAction()
        prepareScan()
    }
    /**
     * Settings can finish with an OPEN_SCANNER action. The current tab is remembered as the
     * scanner return destination, unless it already is the scanner, so back leads to where the
     * user was.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK &&
            result.data?.action == SettingsActivity.ACTION_OPEN_SCANNER
        ) {
            if (binding.bottomNavigation.selectedItemId != R.id.nav_scanner)
                scannerReturnDestination = binding.bottomNavigation.selectedItemId
            binding.bottomNavigation.selectedItemId = R.id.nav_scanner
        }
    }

    /**
     * Android 12 and later need the Bluetooth scan and connect permissions plus fine location.
     * Older versions need only fine location.
     */
    private fun getRequiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore runs on a fresh launch, or after recreation when the account state is still
        // CHECKING. A recreated activity therefore doesn't repeat a restore that has already
        // settled.
        if (savedInstanceState == null ||
            AccountServices.repository(applicationContext).state.value.status == AccountStatus.CHECKING
        ) AccountServices.restore(applicationContext)

        prefs = PrefsManager(this)
        // The consent dialog reports its answer through the "allowed" flag. On acceptance,
        // scanning is enabled and permissions are requested right away. The relay action is
        // refreshed in both cases.
        supportFragmentManager.setFragmentResultListener(ScanConsentDialog.RESULT, this) { _, bundle ->
            if (bundle.getBoolean(ScanConsentDialog.ALLOWED)) {
                prefs.scanEnabled = true
                prepareScan(requestPermissions = true)
            }
            updateRelayAction()
        }
        // On a fresh start there is no bundle, so the defaults apply: dashboard as the scanner
        // return tab and no pending request.
        scannerReturnDestination = savedInstanceState?.getInt(
            KEY_SCANNER_RETURN_DESTINATION,
            R.id.nav_dashboard,
        ) ?: R.id.nav_dashboard
        permissionRequestPending = savedInstanceState?.getBoolean(
            KEY_SCAN_PERMISSION_PENDING,
        ) ?: false

        // Edge-to-edge layout. applySystemBarInsets then adds padding for the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view models are created before setupShell because the navigation listener and
        // showDestination read their state immediately.
        clientBeacons = ViewModelProvider(this)[ClientBeaconsViewModel::class.java]
        clientDashboard = ViewModelProvider(this)[ClientDashboardViewModel::class.java]
        clientCatalog = ViewModelProvider(this)[ClientCatalogViewModel::class.java]
        records = ViewModelProvider(this)[RecordViewModel::class.java]
        creations = ViewModelProvider(this)[MaterialCreationViewModel::class.java]
        applySystemBarInsets()
        setupShell(savedInstanceState)
        binding.beaconsContent.setOnRefreshListener { clientBeacons.refresh() }
        binding.beaconsContent.setOnSignInListener {
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }
        // The beacons pane opens in map mode unless a saved state says otherwise.
        binding.beaconsContent.isMapMode = savedInstanceState?.getBoolean("beacons_map") ?: true
        binding.dashboardContent.setOnRefreshListener { clientDashboard.refresh(true) }
        binding.dashboardContent.setOnSignInListener {
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }
        // The dashboard's relay button follows the same path as the scanner's start button.
        binding.dashboardContent.setOnRelayActionListener(::requestScanStart)
        binding.dashboardContent.setOnBeaconClickListener { id -> openBeacon(id) }
        binding.dashboardContent.setOnLocateMaterialListener {
            binding.bottomNavigation.selectedItemId = R.id.nav_materials
        }
        binding.catalogContent.onNavigate = ::openCatalog
        // Hides the keyboard left by catalog search before the material record opens over it.
        binding.catalogContent.onLocateMaterial = { materialId ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(binding.root.windowToken, 0)
            records.open(RecordTarget(RecordKind.MATERIAL, materialId, true))
        }
        binding.catalogContent.onRefresh = { clientCatalog.refresh(true) }
        binding.catalogContent.onSignIn = {
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }
        binding.catalogContent.onBeacon = ::openBeacon
        // Any open record is closed first so that the creation overlay is the only overlay.
        binding.catalogContent.onCreateMaterial = {
            records.close()
            creations.open()
        }
        binding.createMaterialContent.onDraft = creations::draft
        binding.createMaterialContent.onSave = creations::save
        binding.createMaterialContent.onReload = creations::prepare
        binding.createMaterialContent.onCancel = { leaveCreation() }
        binding.createMaterialContent.onReview = ::reviewCreatedMaterials
        // The location record is resolved from the beacons state already loaded. If it is not
        // there yet, the user is told to retry and a refresh is started.
        binding.beaconsContent.setOnRecordClickListener { deviceId ->
            val target = clientBeacons.state.value.locationRecord(deviceId)
            if (target != null) records.open(target)
            else {
                Toast.makeText(
                    this,
                    "Actualisation du matériel associé… Réessayez dans un instant.",
                    Toast.LENGTH_SHORT,
                ).show()
                clientBeacons.refresh()
            }
        }
        binding.recordContent.onBack = { records.back() }
        binding.recordContent.onRefresh = { records.refresh(true) }
        binding.recordContent.onNavigate = { target -> records.open(target) }
        binding.recordContent.onRename = { records.prepareRename() }
        binding.recordContent.onDraft = records::draft
        binding.recordContent.onSave = records::saveRename
        binding.recordContent.onReloadRename = { records.prepareRename(true) }
        binding.recordContent.onCancelRename = records::dismissRename
        binding.recordContent.onSignIn = {
            startActivity(Intent(this, AccountLoginActivity::class.java))
        }
        // Record and tab are captured before records.close() clears the target. They are assigned
        // only after openBeacon, because its tab switch runs the item listener, which resets
        // mapReturnTarget.
        binding.recordContent.onBeaconMap = { deviceId ->
            val returnTarget = records.state.value.target
            val returnDestination = binding.bottomNavigation.selectedItemId
            records.close()
            openBeacon(deviceId)
            mapReturnTarget = returnTarget
            mapReturnDestination = returnDestination
        }
        // Back unwinds one level at a time: creation, the record pane's own state, record history,
        // map return, scanner, catalog depth, and finally the default behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (creations.state.value.open) {
                    leaveCreation()
                    return
                }
                // The record pane handles its internal back first, for example an edit in
                // progress. Otherwise records.back() decides; either returning true consumes the
                // press.
                if (binding.recordContent.handleBack() || records.back()) return
                mapReturnTarget?.let { target ->
                    mapReturnTarget = null
                    // The tab is restored under the sync flag so the listener doesn't close
                    // records, then the saved record is reopened over it.
                    syncingRecordNavigation = true
                    binding.bottomNavigation.selectedItemId = mapReturnDestination
                    syncingRecordNavigation = false
                    records.open(target)
                    return
                }
                if (binding.bottomNavigation.selectedItemId == R.id.nav_scanner) {
                    binding.bottomNavigation.selectedItemId = scannerReturnDestination
                    return
                }
                // When the catalog has nothing to pop, this callback is briefly disabled and the
                // press is dispatched again, so the default handling runs. It is re-enabled so it
                // keeps working if the activity stays.
                if (!clientCatalog.back()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
        // Tapping a row opens the detail dialog. Item animations are turned off for a list that is
        // resubmitted on every emission.
        adapter = BeaconAdapter(::showDeviceDetails)
        binding.rvBeacons.layoutManager = LinearLayoutManager(this)
        binding.rvBeacons.adapter = adapter
        binding.rvBeacons.itemAnimator = null

        binding.btnStartStop.setOnClickListener {
            // Reads the repository's service flag at click time rather than the cached field, so
            // the action matches the service's current state.
            if (BeaconRepository.isScanServiceActive.value) stopScanService()
            else requestScanStart()
        }
        binding.btnFreeze.setOnClickListener { toggleFreeze() }
        binding.btnSort.setOnClickListener { showSortMenu() }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit updates the query and filters again immediately. A null editable becomes
            // an empty query, which matches all devices.
            override fun afterTextChanged(editable: Editable?) {
                query = editable?.toString().orEmpty()
                renderDevices()
            }
        })
        // Only the first checked chip counts. With no chip checked, the filter falls back to ALL.
        binding.chipGroupFilter.setOnCheckedStateChangeListener { _, ids ->
            filter = when (ids.firstOrNull()) {
                R.id.chipIdentified -> LiveFilter.IDENTIFIED
                R.id.chipUnknown -> LiveFilter.UNKNOWN
                else -> LiveFilter.ALL
            }
            renderDevices()
        }

        // The initial render shows the empty state before the first device emission arrives.
        observeState()
        renderDevices()
    }

    /**
     * Saves the values that onCreate and setupShell read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_DESTINATION, binding.bottomNavigation.selectedItemId)
        outState.putInt(KEY_SCANNER_RETURN_DESTINATION, scannerReturnDestination)
        outState.putBoolean("beacons_map", binding.beaconsContent.isMapMode)
        outState.putBoolean(KEY_SCAN_PERMISSION_PENDING, permissionRequestPending)
        super.onSaveInstanceState(outState)
    }

    /**
     * Marks all view models as foreground. The beacons and catalog panes become active only if
     * they are the visible destination and no record covers them.
     */
    override fun onStart() {
        super.onStart()
        clientBeacons.setForeground(true)
        clientDashboard.setForeground(true)
        clientCatalog.setForeground(true)
        records.setForeground(true)
        binding.recordContent.setActive(records.state.value.target != null)
        binding.beaconsContent.setActive(
            records.state.value.target == null &&
                binding.bottomNavigation.selectedItemId == R.id.nav_beacons,
        )
        binding.catalogContent.setActive(
            records.state.value.target == null &&
                binding.catalogContent.isVisible,
        )
        // Starts the ticker loop. onStop removes it, so at most one instance is queued.
        uiHandler.post(uiTicker)
    }

    /**
     * Scan setup waits until fragments are resumed, so the consent dialog fragment can be shown
     * safely.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        scanActivityResumed = true
        updateRelayAction()
        prepareScan()
    }

    /**
     * The flag is cleared before super so that prepareScan refuses to prompt from this point on.
     */
    override fun onPause() {
        scanActivityResumed = false
        super.onPause()
    }

    /**
     * Mirrors onStart: background mode for the view models, inactive panes and no ticker.
     */
    override fun onStop() {
        clientBeacons.setForeground(false)
        clientDashboard.setForeground(false)
        clientCatalog.setForeground(false)
        records.setForeground(false)
        binding.recordContent.setActive(false)
        binding.beaconsContent.setActive(false)
        binding.catalogContent.setActive(false)
        uiHandler.removeCallbacks(uiTicker)
        super.onStop()
    }

    private fun applySystemBarInsets() {
        GeoUi.brandInsets(
            this,
            binding.root,
            true
        )
    }

    /**
     * Builds a 36dp avatar centred in a 48dp touch target and installs it as the settings item's
     * action view. Because an action view gets the clicks, it launches settings itself. The
     * toolbar listener covers the item when it is shown without that view.
     */
    private fun setupShell(savedInstanceState: Bundle?) {
        accountAvatar = GeoUi.text(this, "", 13, true, R.color.primary).apply {
            id = R.id.accountAvatar
            gravity = Gravity.CENTER
            background = GeoUi.shape(context, R.color.accent, 11)
            contentDescription = getString(R.string.premium_account_description)
        }
        val accountButton = FrameLayout(this).apply {
            addView(
                accountAvatar,
                FrameLayout.LayoutParams(GeoUi.dp(context, 36), GeoUi.dp(context, 36), Gravity.CENTER),
            )
            layoutParams = ViewGroup.LayoutParams(GeoUi.dp(context, 48), GeoUi.dp(context, 48))
            isClickable = true
            isFocusable = true
            contentDescription = getString(R.string.premium_account_description)
            setOnClickListener {
                settingsLauncher.launch(Intent(this@MainActivity, SettingsActivity::class.java))
            }
        }
        binding.toolbar.menu.findItem(R.id.action_settings).actionView = accountButton
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_settings) {
                settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
                true
            } else false
        }
        binding.bottomNavigation.setOnItemSelectedListener { id ->
            if (!syncingRecordNavigation && creations.state.value.open) {
                syncingRecordNavigation = true
                binding.bottomNavigation.selectedItemId = R.id.nav_materials
                syncingRecordNavigation = false
                leaveCreation { binding.bottomNavigation.selectedItemId = id }
                return@setOnItemSelectedListener
            }
            // A tab change made by the user drops any open record and the pending map return.
            if (!syncingRecordNavigation) {
                records.close()
                mapReturnTarget = null
            }
            showDestination(id)
        }
        // getInt returns 0 for a missing key, and any id that is not a known tab falls back to the
        // dashboard.
        val initial = savedInstanceState?.getInt(KEY_DESTINATION)?.takeIf { id ->
            id in listOf(
                R.id.nav_dashboard,
                R.id.nav_beacons,
                R.id.nav_scanner,
                R.id.nav_sites,
                R.id.nav_materials,
            )
        } ?: R.id.nav_dashboard
        // The selection is made under the sync flag. showDestination is then called directly, so
        // setting up the panes doesn't depend on the listener firing for this programmatic
        // selection.
        syncingRecordNavigation = true
        binding.bottomNavigation.selectedItemId = initial
        syncingRecordNavigation = false
        showDestination(initial)
    }

    /**
     * Makes the given tab's pane the visible one. Example: openCatalog with a filtered Materials
     * key from the dashboard stashes the key and selects materials. Here that key wins over the
     * default, and the second argument is false because a pending key was present.
     */
    fun showDestination(destinationId: Int) {
        val showScanner = destinationId == R.id.nav_scanner
        val showDashboard = destinationId == R.id.nav_dashboard
        val showBeacons = destinationId == R.id.nav_beacons
        clientBeacons.setSelected(showBeacons)
        clientDashboard.setSelected(showDashboard)
        // A pane is active only when the activity is started. Otherwise onStart activates it
        // later.
        binding.beaconsContent.setActive(showBeacons && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val catalogKey = pendingCatalogKey
            ?: if (destinationId == R.id.nav_sites) CatalogKey.Sites
            else if (destinationId == R.id.nav_materials) CatalogKey.Materials()
            else null
        clientCatalog.select(catalogKey, pendingCatalogKey == null)
        pendingCatalogKey = null

        binding.scannerContent.isVisible = showScanner
        binding.dashboardContent.isVisible = showDashboard
        binding.beaconsContent.isVisible = showBeacons
        binding.catalogContent.isVisible = catalogKey != null
        binding.catalogContent.setActive(
            catalogKey != null && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
        )
        binding.destinationPlaceholder.isGone = true
        // When a record or the creation form is open, the panes just configured are hidden again
        // behind the overlay.
        if (records.state.value.target != null || creations.state.value.open) hideDestinations()
    }

    /**
     * Hides every pane and deactivates the beacons and catalog panes, which stay hidden until
     * showDestination runs again.
     */
    fun hideDestinations() {
        binding.dashboardContent.isGone = true
        binding.catalogContent.isGone = true
        binding.beaconsContent.isGone = true
        binding.scannerContent.isGone = true
        binding.beaconsContent.setActive(false)
        binding.catalogContent.setActive(false)
    }

    /**
     * Closes the creation form and opens the materials catalog filtered by the trimmed name,
     * without debounce. For example, " Pompe " filters on "Pompe".
     */
    fun reviewCreatedMaterials(name: String) {
        creations.close()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(binding.root.windowToken, 0)
        openCatalog(CatalogKey.Materials(MaterialQuery(name.trim())), debounce = false)
    }

    /**
     * During a save this does nothing and after isn't run. A form that was not edited and isn't
     * uncertain closes at once. Otherwise a confirmation replaces any previous dialog. The state
     * is captured when the dialog is built and read by its button.
     */
    private fun leaveCreation(after: () -> Unit = {}) {
        fun leave() {
            creations.close()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(binding.root.windowToken, 0)
            after()
        }

        val state = creations.state.value
        if (state.saving) return
        // Returns the Unit from leave(), so after() runs here with no dialog.
        if (!state.draft.edited() && !state.uncertain) return leave()
        creationExitDialog?.dismiss()
        creationExitDialog = MaterialAlertDialogBuilder(this)
            .setTitle(
                if (state.uncertain) "Création à vérifier"
                else "Quitter le nouveau matériel ?",
            )
            .setMessage(
                if (state.uncertain) {
                    "Le matériel peut déjà exister. Consultez la liste avant toute nouvelle création."
                } else {
                    "Les informations saisies ne seront pas enregistrées."
                },
            )
            .setNegativeButton("Continuer la saisie", null)
            .setPositiveButton(
                if (state.uncertain) "Consulter les matériels" else "Quitter",
            ) { _, _ ->
                if (state.uncertain) reviewCreatedMaterials(state.draft.name)
                else leave()
            }.show()
    }

    /**
     * Switches to the beacons tab first so the pane is visible, then asks it to show the device.
     */
    fun openBeacon(deviceId: String) {
        binding.bottomNavigation.selectedItemId = R.id.nav_beacons
        binding.beaconsContent.openBeacon(deviceId)
    }

    /**
     * Keys that name a single site, material or gateway open that record. Other keys go to their
     * root's tab. If that tab isn't selected, the key is stashed for showDestination and the tab
     * is switched. Otherwise the catalog navigates in place, with the debounce the caller
     * requests.
     */
    fun openCatalog(key: CatalogKey, debounce: Boolean) {
        val target = when (key) {
            is CatalogKey.Site -> RecordTarget(RecordKind.SITE, key.id)
            is CatalogKey.Material -> RecordTarget(RecordKind.MATERIAL, key.id)
            is CatalogKey.Gateway -> RecordTarget(RecordKind.GATEWAY, key.id)
            else -> null
        }
        if (target != null) return records.open(target)
        val root = key.root()
        // root() picks the tab: Sites goes to sites, any Materials to materials, and everything
        // else to beacons.
        val destination = when (root) {
            CatalogKey.Sites -> R.id.nav_sites
            is CatalogKey.Materials -> R.id.nav_materials
            else -> R.id.nav_beacons
        }
        if (binding.bottomNavigation.selectedItemId != destination) {
            pendingCatalogKey = key
            binding.bottomNavigation.selectedItemId = destination
            return
        }
        clientCatalog.navigate(key, debounce)
    }

    /**
     * repeatOnLifecycle cancels all these collectors when the activity stops and starts them again
     * on start, so no view is touched while stopped.
     */
    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launchStateObservers(this@MainActivity)
                launch {
                    // Emits whenever either value changes. When scanning stops, any freeze ends.
                    // While frozen, the banner is refreshed with the detections added since the
                    // snapshot.
                    combine(BeaconRepository.liveDevices, BeaconRepository.isScanning) { devices, scanning ->
                        devices to scanning
                    }.collect { (devices, scanning) ->
                        latestDevices = devices
                        isScanning = scanning
                        if (!scanning) exitFreeze()
                        if (isFrozen) updateFreezeBanner()
                        binding.btnStartStop.text = getString(
                            if (BeaconRepository.isScanServiceActive.value) R.string.btn_stop_scan
                            else R.string.btn_start_scan
                        )
                        renderDevices()
                        updateRuntimeStatus()
                    }
                }
                launch {
                    combine(BeaconRepository.locationAccuracyMeters, BeaconRepository.lastLocationAtMillis, ::Pair).collect { (accuracyMeters, timestampMillis) ->
                        if (timestampMillis == null) {
                            binding.tvGatewayStatus.text = "Position en attente"
                        } else {
                            locationAccuracyMeters = accuracyMeters
                            lastLocationAtMillis = timestampMillis
                            updateRuntimeStatus()
                        }
                    }
                }
                launch {
                    BeaconRepository.scanStartedAtMillis.collect { startedAtMillis ->
                        scanStartedAtMillis = startedAtMillis
                        updateRuntimeStatus()
                    }
                }
                launch {
                    BeaconRepository.isScanServiceActive.collect { active ->
                        isScanServiceActive = active
                        binding.btnStartStop.text = getString(
                            if (active) R.string.btn_stop_scan else R.string.btn_start_scan,
                        )
                        binding.btnStartStop.setIconResource(
                            if (active) R.drawable.ic_stop else R.drawable.ic_play,
                        )
                        updateRuntimeStatus()
                    }
                }
                launch {
                    BeaconRepository.lastUploadAtMillis.collect { uploadedAt ->
                        lastUploadAtMillis = uploadedAt
                        updateRuntimeStatus()
                    }
                }
                launch {
                    // Signal test mode hides the empty state. Leaving that mode re-renders so that
                    // the empty state is correct again.
                    BeaconRepository.signalTestActive.collect { active ->
                        if (active) binding.emptyState.isGone = true
                        else renderDevices()
                    }
                }
            }
        }
    }

    /**
     * Chooses the frozen or live list, then applies the filter, a query match and the chosen sort
     * before submitting. Under SIGNAL, -60 dBm comes before -75 dBm and ties keep first-seen
     * order. A null displayRssi compares lowest, so it sorts last. NAME compares lowercase names,
     * then MAC.
     */
    fun renderDevices() {
        val source = if (isFrozen) frozenDevices else latestDevices
        val filtered = source
            .asSequence()
            .filter { device ->
                when (filter) {
                    LiveFilter.ALL -> true
                    LiveFilter.IDENTIFIED -> device.isIdentified
                    LiveFilter.UNKNOWN -> !device.isIdentified
                }
            }
            .filter { device -> device.matches(query) }
            .toList()
            .let { devices ->
                when (sort) {
                    LiveSort.STABLE -> devices.sortedBy { it.sessionOrder }
                    LiveSort.NAME -> devices.sortedWith(
                        compareBy<LiveScanDevice> { (it.name ?: it.technicalIdentifier).orEmpty().lowercase() }
                            .thenBy { it.mac },
                    )
                    LiveSort.RECENT -> devices.sortedByDescending { it.lastSeenMillis }
                    LiveSort.SIGNAL -> devices.sortedWith(
                        compareByDescending<LiveScanDevice> { it.displayRssi }
                            .thenBy { it.sessionOrder },
                    )
                }
            }

        adapter.submitList(filtered)
        binding.tvResultCount.text = resultCountLabel(filtered.size)
        binding.emptyState.isGone = filtered.isNotEmpty()
        binding.rvBeacons.isGone = filtered.isEmpty()
        // Freeze is shown only while scanning. It is enabled when the unfiltered source has
        // devices, even if the filter hides all of them.
        binding.btnFreeze.isVisible = isScanning
        binding.btnFreeze.isEnabled = isScanning && source.isNotEmpty()
    }

    /**
     * Does nothing when not scanning. Resuming clears the snapshot and re-renders live data.
     * Freezing records the current list and its total detections, switches the button label and
     * shows the banner.
     */
    private fun toggleFreeze() {
        if (!isScanning) return
        if (isFrozen) {
            isFrozen = false
            frozenDevices = emptyList()
            frozenDetectionCount = 0L
            binding.btnFreeze.text = getString(R.string.btn_freeze)
            binding.tvFreezeBanner.isGone = true
            renderDevices()
        } else {
            frozenDevices = latestDevices.map { it.copy() }
            // Summed as Long so a large total doesn't overflow Int.
            frozenDetectionCount = frozenDevices.sumOf { it.detectionCount.toLong() }
            isFrozen = true
            binding.btnFreeze.text = getString(R.string.btn_resume)
            updateFreezeBanner()
            renderDevices()
        }
    }

    /**
     * Unlike toggleFreeze, it doesn't re-render. The collector in observeState calls renderDevices
     * right after it.
     */
    fun exitFreeze() {
        if (!isFrozen) return
        isFrozen = false
        frozenDevices = emptyList()
        frozenDetectionCount = 0L
        binding.btnFreeze.text = getString(R.string.btn_freeze)
        binding.tvFreezeBanner.isGone = true
    }

    /**
     * Example: frozen total 120, current total 127, so the banner shows 7 new detections. The
     * difference is clamped at zero if the live total drops below the snapshot. The quantity used
     * to pick the plural is capped at Int.MAX_VALUE, while the full Long is passed for formatting.
     */
    fun updateFreezeBanner() {
        val detections = latestDevices.sumOf { it.detectionCount.toLong() }
        val newDetections = (detections - frozenDetectionCount).coerceAtLeast(0L)
        binding.tvFreezeBanner.text = if (newDetections == 0L) {
            getString(R.string.freeze_active_no_detection)
        } else {
            resources.getQuantityString(
                R.plurals.freeze_new_detections,
                newDetections.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                newDetections,
            )
        }
        binding.tvFreezeBanner.isVisible = true
    }

    /**
     * The menu item ids are the SORT_* constants, and the button gets a shorter label than the
     * menu entry for RECENT and SIGNAL.
     */
    private fun showSortMenu() {
        val popup = PopupMenu(this, binding.btnSort)
        popup.menu.add(0, SORT_STABLE, 0, "Ordre stable")
        popup.menu.add(0, SORT_NAME, 1, "Nom")
        popup.menu.add(0, SORT_RECENT, 2, "Vus récemment")
        popup.menu.add(0, SORT_SIGNAL, 3, "Signal le plus fort")
        popup.setOnMenuItemClickListener { item ->
            sort = when (item.itemId) {
                SORT_NAME    -> LiveSort.NAME
                SORT_RECENT  -> LiveSort.RECENT
                SORT_SIGNAL  -> LiveSort.SIGNAL
                else         -> LiveSort.STABLE
            }
            binding.btnSort.text = when (sort) {
                LiveSort.STABLE -> "Ordre stable"
                LiveSort.NAME -> "Nom"
                LiveSort.RECENT -> "Récents"
                LiveSort.SIGNAL -> "Signal"
            }
            renderDevices()
            true
        }
        popup.show()
    }

    /**
     * Builds a plain-text summary from the retained advertisements. Company ids are formatted as
     * four uppercase hex digits, for example 255 gives "00FF". Company ids and service UUIDs are
     * deduplicated, and an empty list shows "Aucun". Optional fields add a line only when present.
     */
    internal fun showDeviceDetails(device: LiveScanDevice) {
        val manufacturerIds = device.advertisements
            .flatMap { advertisement -> advertisement.manufacturerData.map { manufacturer -> manufacturer.companyId } }
            .map { id -> "%04X".format(id) }
            .distinct()
            .joinToString(", ")
            .ifBlank { "Aucun" }
        val serviceData = device.advertisements
            .flatMap { advertisement -> advertisement.serviceData.map { service -> service.uuid } }
            .distinct()
            .joinToString(", ")
            .ifBlank { "Aucun" }
        val rawRssi = device.latestRssi?.let { "$it dBm" } ?: "Indisponible"
        // The raw RSSI is the last reading. The display value is the smoothed one, rounded to
        // whole dBm.
        val displayRssi = device.displayRssi?.let { "${it.roundToInt()} dBm" } ?: "Indisponible"
        val detailsText = buildString {
            appendLine(if (device.isIdentified) "Beacon identifié" else "Appareil BLE non identifié")
            appendLine()
            appendLine("MAC : ${device.mac}")
            appendLine("Type : ${device.beaconType ?: "Non reconnu"}")
            device.technicalIdentifier?.let { appendLine("Identifiant : $it") }
            appendLine("Dernier RSSI brut : $rawRssi")
            appendLine("Signal affiché (lissé UI) : $displayRssi")
            appendLine("Détections session : ${device.detectionCount}")
            appendLine("Trames conservées : ${device.advertisements.size}")
            appendLine("Service Data : $serviceData")
            appendLine("Manufacturer IDs : $manufacturerIds")
            device.txPower?.let { appendLine("Tx Power : $it dBm") }
            device.eddystoneBatteryMv?.let { appendLine("Batterie : $it mV") }
            device.eddystoneTemperatureC?.let { appendLine("Température : ${"%.1f".format(it)} °C") }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(device.name?.takeIf { it.isNotBlank() } ?: "Détails BLE")
            .setMessage(detailsText.trim())
            .setPositiveButton("Fermer", null)
            .show()
    }

    /**
     * The status text depends on scan state: elapsed time while scanning, waiting while only the
     * service runs, stopped otherwise. The counts always come from latestDevices, even while
     * frozen. An upload time takes precedence over lastSyncInfo, which takes precedence over the
     * default text.
     */
    internal fun updateRuntimeStatus(nowMillis: Long = System.currentTimeMillis()) {
        binding.tvStatus.text = if (isScanning) {
            // An unknown start time yields zero elapsed time, not a negative one.
            val elapsed = nowMillis - (scanStartedAtMillis ?: nowMillis)
            "● Scan actif · ${durationLabel(elapsed)}"
        } else if (isScanServiceActive) {
            getString(R.string.status_scan_waiting)
        } else {
            getString(R.string.status_stopped)
        }
        binding.tvStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (isScanning) R.color.accent_dark else R.color.text_primary,
            ),
        )
        val identifiedCount = latestDevices.count { it.isIdentified }
        binding.tvSessionCount.text = "${latestDevices.size} vu(s) · $identifiedCount identifié(s)"
        val accuracyLabel = locationAccuracyMeters
            ?.let { "Position ±${it.roundToInt()} m" }
            ?: "Position en attente"
        val locationAgeLabel = lastLocationAtMillis
            ?.let { " · position ${relativeAgeLabel(nowMillis - it)}" }
            .orEmpty()
        binding.tvGatewayStatus.text = accuracyLabel + locationAgeLabel
        binding.tvLastSync.text = lastUploadAtMillis
            ?.let { "Dernier envoi ${relativeAgeLabel(nowMillis - it)}" }
            ?: lastSyncInfo.ifBlank { "Aucun envoi effectué" }
    }

    /**
     * Example: 125400 ms gives 125 s and "02:05". Minutes are not wrapped at 60, so 3725 s gives
     * "62:05". Negative input counts as zero.
     */
    private fun durationLabel(durationMillis: Long): String {
        val totalSeconds = durationMillis.coerceAtLeast(0L) / 1_000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Ages under 2 s read as "just now". Minutes and hours are truncated, so 90 s gives 1 min and
     * 7199 s gives 1 h.
     */
    private fun relativeAgeLabel(ageMillis: Long): String {
        val seconds = ageMillis.coerceAtLeast(0L) / 1_000L
        return when {
            seconds < 2L -> "à l'instant"
            seconds < 60L -> "il y a ${seconds}s"
            seconds < 3_600L -> "il y a ${seconds / 60L} min"
            else -> "il y a ${seconds / 3_600L} h"
        }
    }

    /**
     * Any count other than one, including zero, uses the plural form.
     */
    private fun resultCountLabel(count: Int): String {
        return if (count == 1) "1 résultat" else "$count résultats"
    }

    private fun missingScanPermissions(): List<String> =
        getRequiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * Chooses the dashboard's call to action: none while the service runs, "allow" when consent
     * isn't true or scanning is disabled, "complete setup" when permissions are missing, and none
     * otherwise.
     */
    fun updateRelayAction() {
        val active = BeaconRepository.isScanServiceActive.value
        val action = when {
            active -> null
            prefs.scanConsent != true -> R.string.scan_consent_allow
            !prefs.scanEnabled -> R.string.scan_consent_allow
            missingScanPermissions().isNotEmpty() -> R.string.scan_complete_setup
            else -> null
        }
        binding.dashboardContent.setRelayAction(action)
    }

    /**
     * Scanning is enabled only when consent already exists. Without consent, requestPermissions
     * set to true makes prepareScan show the consent dialog.
     */
    fun requestScanStart() {
        if (prefs.scanConsent == true) prefs.scanEnabled = true
        prepareScan(requestPermissions = true)
    }

    private fun prepareScan(requestPermissions: Boolean = false) {
        // Only one caller at a time gets past this point: the activity must be resumed, no request
        // may be in flight and the service must not already be running.
        if (!scanActivityResumed || permissionRequestPending || BeaconRepository.isScanServiceActive.value) return
        val scanConsent = prefs.scanConsent
        if (scanConsent != true) {
            // The consent dialog is shown on first launch or when the user explicitly asks to scan.
            if (scanConsent == null || requestPermissions) {
                ScanConsentDialog.showOnce(supportFragmentManager)
            }
            return
        }
        // A stopped scan stays stopped until the user asks again.
        if (!prefs.scanEnabled) return
        val permissions = missingScanPermissions()
        // Automatic calls prompt for permissions only once. After the first request, only an
        // explicit request asks again.
        if (permissions.isNotEmpty() && !requestPermissions && prefs.scanPermissionsRequested) return
        // After an earlier request, a missing permission with no rationale to show is treated as
        // one the system won't prompt for again, so the user is sent to the app's settings page.
        if (requestPermissions && prefs.scanPermissionsRequested) {
            permissions.firstOrNull { permission ->
                !shouldShowRequestPermissionRationale(permission)
            }?.let {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    ),
                )
                return
            }
        }
        val requestedPermissions = buildList {
            addAll(permissions)
            // Coarse location is requested alongside fine location, as the platform expects both
            // in the same request.
            if (Manifest.permission.ACCESS_FINE_LOCATION in permissions) {
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            // On Android 13 and later, the notification permission is asked for once, along with
            // the scan request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !prefs.scanNotificationsRequested &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // With nothing to ask for, the service starts directly.
        if (requestedPermissions.isEmpty()) {
            startScanService()
            return
        }
        // The "requested" flags are stored before launching, and the pending flag blocks new
        // prompts until the callback runs.
        if (permissions.isNotEmpty()) prefs.scanPermissionsRequested = true
        if (Manifest.permission.POST_NOTIFICATIONS in requestedPermissions) prefs.scanNotificationsRequested = true
        permissionRequestPending = true
        permissionLauncher.launch(requestedPermissions.toTypedArray())
    }

    /**
     * Ends any freeze, then starts the service in the foreground with the AUTO_START action. If
     * the platform refuses the start with an IllegalStateException, it is logged and the activity
     * carries on.
     */
    private fun startScanService() {
        exitFreeze()
        val intent = Intent(this, BleScanService::class.java)
            .setAction(BleScanService.ACTION_AUTO_START)
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (error: IllegalStateException) {
            Log.w("MainActivity", "Le service BLE sera relancé à la prochaine ouverture", error)
        }
    }
    /**
     * Clearing scanEnabled keeps prepareScan from restarting the service on the next resume.
     */
    private fun stopScanService() {
        prefs.scanEnabled = false
        stopService(Intent(this, BleScanService::class.java))
    }

    /**
     * The scanner list's filter and sort modes, applied by renderDevices.
     */
    private enum class LiveFilter { ALL, IDENTIFIED, UNKNOWN }
    private enum class LiveSort { STABLE, NAME, RECENT, SIGNAL }
}
