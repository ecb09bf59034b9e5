/*
 * Shows an email and password sign-in screen that checks the input on the device, passes the
 * credentials to AccountViewModel.login and reflects the view model's state on the form. All UI
 * changes come from the state collector started in onCreate. While a request is busy it disables
 * the fields and shows progress, it shows any error text, and once the status is CONNECTED it
 * returns RESULT_OK and closes. submit reads the same state to ignore taps while a request is
 * running.
 */
package com.garrolio.app.ui.account

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.garrolio.app.R
import com.garrolio.app.account.AccountMessages
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.account.AccountViewModel
import com.garrolio.app.databinding.ActivityAccountLoginBinding
import com.garrolio.app.ui.components.GeoUi
import kotlinx.coroutines.launch

class AccountLoginActivity : AppCompatActivity() {
    lateinit var binding: ActivityAccountLoginBinding
    lateinit var model: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this password screen out of screenshots and the recent-apps thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityAccountLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        GeoUi.brandInsets(this, binding.root, true)
        model = ViewModelProvider(this)[AccountViewModel::class.java]

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.signIn.setOnClickListener { submit() }
        // Done on the keyboard goes through performClick, so it gets the same busy check and
        // validation as the button, and returning true consumes the action.
        binding.password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.signIn.performClick()
                true
            } else false
        }

        lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return, and because state exposes
            // value it is a StateFlow, so the current state is applied again on resume.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect { state ->
                    when {
                        state.status == AccountStatus.CONNECTED -> {
                            // The password text is cleared before finishing, so it does not stay
                            // in the field.
                            binding.password.text?.clear()
                            setResult(RESULT_OK)
                            finish()
                        }
                        else -> {
                            binding.progress.visibility =
                                if (state.busy) View.VISIBLE else View.GONE
                            binding.email.isEnabled = !state.busy
                            binding.password.isEnabled = !state.busy
                            binding.signIn.isEnabled = !state.busy
                            binding.signIn.setText(
                                if (state.busy) R.string.account_signing_in
                                else R.string.account_sign_in,
                            )
                            // A null error gives empty text, and the view is also hidden below.
                            binding.error.text = state.error?.let { getString(AccountMessages.error(it)) }
                                .orEmpty()
                            binding.error.visibility =
                                if (state.error != null) View.VISIBLE else View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun submit() {
        // Ignores a second submit while a login is still running.
        if (model.state.value.busy) return
        val email = binding.email.text?.toString()?.trim().orEmpty()
        val password = binding.password.text?.toString().orEmpty()
        // Both field errors are set before the check below, so an invalid email with an empty
        // password marks both fields at once.
        binding.emailLayout.error =
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) null
            else getString(R.string.account_email_invalid)
        binding.passwordLayout.error =
            if (password.isNotEmpty()) null else getString(R.string.account_password_required)
        if (binding.emailLayout.error != null || binding.passwordLayout.error != null) return
        // The password is cleared as soon as it is sent, so a failed attempt needs it typed again.
        binding.password.text?.clear()
        model.login(email, password)
    }
}
