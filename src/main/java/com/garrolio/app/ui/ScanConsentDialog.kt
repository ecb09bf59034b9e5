/*
 * Asks the user once to allow or decline scanning in a dialog that cannot be dismissed otherwise.
 * Either button stores the choice through PrefsManager. It then sends that choice to the parent
 * fragment manager as a fragment result keyed RESULT, carrying a Boolean under ALLOWED. showOnce
 * also uses RESULT as the fragment tag.
 */
package com.garrolio.app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.garrolio.app.R
import com.garrolio.app.util.PrefsManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ScanConsentDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set on the fragment rather than on the built dialog, so back presses and outside
        // taps cannot dismiss it without a decision.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.scan_consent_title)
            .setMessage(R.string.scan_consent_message)
            .setNegativeButton(R.string.scan_consent_decline) { _, _ -> saveDecision(false) }
            .setPositiveButton(R.string.scan_consent_allow) { _, _ -> saveDecision(true) }
            .create()
    }

    private fun saveDecision(allowed: Boolean) {
        PrefsManager(requireContext()).setScanConsent(allowed)
        // The preference is written before the result is published, so a listener that reads
        // PrefsManager already sees the new value.
        parentFragmentManager.setFragmentResult(
            RESULT,
            bundleOf(ALLOWED to allowed),
        )
    }

    companion object {
        const val RESULT = "scan_consent"
        const val ALLOWED = "allowed"

        fun showOnce(manager: FragmentManager) {
            // Returns without showing anything if state is already saved or a dialog with this tag
            // already exists, so no duplicate is stacked.
            if (manager.isStateSaved || manager.findFragmentByTag(RESULT) != null) return
            ScanConsentDialog().showNow(manager, RESULT)
        }
    }
}
