/*
 * Shows the settings screen: account status, whether the gateway is scanning, whether the BLE
 * permissions are granted, and the local interval, with taps that lead to the screens that change
 * them. onCreate wires the buttons and collects the account view model's state into renderAccount
 * while the screen is started. Refresh and logout taps go to the view model, and the new state
 * comes back through that same flow. onResume re-reads account, scanning, permission and
 * preference values, since any of them may change while another screen is open. The scanner button
 * returns a result action to the caller instead of opening a screen.
 */
package com.garrolio.app.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.garrolio.app.R
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.account.AccountState
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.account.AccountViewModel
import com.garrolio.app.databinding.ActivitySettingsBinding
import com.garrolio.app.ui.ConfigActivity
import com.garrolio.app.ui.account.AccountLoginActivity
import com.garrolio.app.ui.components.GeoUi
import com.garrolio.app.ui.gateway.GatewayActivity
import com.garrolio.app.util.BeaconRepository
import com.garrolio.app.util.PrefsManager
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Set in onCreate before any listener or collector can use it, so renderAccount and the click
     * handlers may assume it is initialised.
     */
    internal lateinit var accountModel: AccountViewModel

    companion object {
        /**
         * Used as the action of the RESULT_OK intent that the scanner button returns.
         */
        const val ACTION_OPEN_SCANNER = "com.geobeacons.gateway.action.OPEN_SCANNER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run after setContentView, because it uses binding.settingsRoot and the screen is
        // drawn edge to edge from the line above.
        applyInsets()
        // Scoped to this activity, so the same model and its state survive configuration changes.
        accountModel = ViewModelProvider(this).get(AccountViewModel::class.java)
        binding.accountConnect.setOnClickListener { startActivity(Intent(this, AccountLoginActivity::class.java)) }
        binding.accountRefresh.setOnClickListener { accountModel.refresh() }
        binding.accountLogout.setOnClickListener { accountModel.logout() }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.cardGateway.setOnClickListener {
            startActivity(Intent(this, GatewayActivity::class.java))
        }
        binding.openBleScanner.setOnClickListener {
            // The caller opens the scanner when it receives this result action.
            setResult(RESULT_OK, Intent(ACTION_OPEN_SCANNER))
            finish()
        }
        binding.cardPermissions.setOnClickListener {
            // The package URI opens this app's system details page; the permission label is
            // checked again in onResume when the user comes back.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        binding.cardLocalConfig.setOnClickListener {
            startActivity(Intent(this, ConfigActivity::class.java))
        }
        binding.rowAppName.tvLabel.setText(R.string.settings_app_name)
        binding.rowAppName.tvValue.setText(R.string.app_name)
        binding.rowVersion.tvLabel.setText(R.string.settings_version)
        binding.rowVersion.tvValue.text = packageManager.getPackageInfo(packageName, 0).versionName
        lifecycleScope.launch {
            // Collection stops when the screen stops and restarts when it starts, so views are
            // only updated while visible and the latest state is shown on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                accountModel.state.collect { renderAccount(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the login screen re-checks the account.
        accountModel.refresh()
        val prefs = PrefsManager(this)
        binding.tvGatewayState.text = getString(
            if (BeaconRepository.isScanning.value) R.string.gateway_settings_active
            else R.string.gateway_settings_inactive
        )
        binding.tvPermissionState.text = getString(
            if (requiredPermissionsGranted()) R.string.permissions_all_granted
            else R.string.permissions_missing
        )
        binding.tvLocalConfig.text = getString(
            R.string.settings_interval_value,
            prefs.intervalSeconds,
        )
    }

    internal fun renderAccount(state: AccountState) {
        // With no account the name reads as disconnected; with an account whose display name is
        // null or blank it uses the client fallback text.
        binding.accountName.text = state.account?.displayName?.takeIf { it.isNotBlank() }
            ?: getString(
                if (state.account == null) R.string.account_disconnected
                else R.string.account_client_fallback
            )
        binding.accountStatus.setText(
            when (state.status) {
                AccountStatus.CONNECTED -> R.string.account_connected
                AccountStatus.OFFLINE -> R.string.account_offline
                AccountStatus.CHECKING -> R.string.account_checking
                AccountStatus.SIGNING_IN -> R.string.account_signing_in
                AccountStatus.SIGNING_OUT -> R.string.account_signing_out
                AccountStatus.SIGNED_OUT -> R.string.account_disconnected_description
            },
        )
        // Missing fields are dropped: an account with only a timezone shows one line, and one with
        // neither shows empty text.
        val details = listOfNotNull(
            state.account?.publicId?.let { getString(R.string.account_public_id, it) },
            state.account?.timezone?.let { getString(R.string.account_timezone, it) },
        )
        binding.accountDetails.text = details.joinToString(separator = "\n")
        binding.accountDetails.visibility = if (state.account != null) View.VISIBLE else View.GONE
        // An error takes precedence over the local-logout notice; the empty string hides the view
        // two lines below.
        binding.accountError.text = when {
            state.error != null -> getString(AccountMessages.error(state.error))
            state.localLogoutOnly -> getString(R.string.account_local_logout)
            else -> ""
        }
        binding.accountError.visibility = if (binding.accountError.text.isNotEmpty()) View.VISIBLE else View.GONE
        binding.accountProgress.visibility = if (state.busy) View.VISIBLE else View.GONE
        // Connect appears only when signed out and idle, while refresh and logout need an account;
        // all three are disabled while busy so requests can't overlap.
        binding.accountConnect.visibility = if (state.account == null && !state.busy) View.VISIBLE else View.GONE
        binding.accountRefresh.visibility = if (state.account != null) View.VISIBLE else View.GONE
        binding.accountLogout.visibility = if (state.account != null) View.VISIBLE else View.GONE
        binding.accountConnect.isEnabled = !state.busy
        binding.accountRefresh.isEnabled = !state.busy
        binding.accountLogout.isEnabled = !state.busy
    }

    private fun requiredPermissionsGranted(): Boolean {
        // From Android 12 (S) on, BLE scanning needs the two Bluetooth runtime permissions too;
        // earlier versions check only fine location, and every listed permission must be granted.
        val permissions = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun applyInsets() {
        GeoUi.brandInsets(this, binding.settingsRoot)
    }
}
