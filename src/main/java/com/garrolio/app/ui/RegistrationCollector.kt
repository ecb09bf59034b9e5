/*
 * Watches registration updates and shows a dialog once per run of "replacement_required" statuses;
 * the dialog's confirm button asks the gateway to confirm the replacement.
 */
package com.garrolio.app.ui

import com.garrolio.app.R
import com.garrolio.app.network.MobileGateway
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.flow.FlowCollector

internal class RegistrationCollector(
    private val activity: MainActivity,
    private val gateway: MobileGateway
) : FlowCollector<MobileGateway.Registration> {
    override suspend fun emit(value: MobileGateway.Registration) {
        // The activity flag stops repeated replacement_required emissions from stacking dialogs,
        // and it is set before showing, so cancelling still counts as shown.
        if (value.status == "replacement_required" && !activity.replacementOfferShown) {
            activity.replacementOfferShown = true
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.mobile_gateway_replace_title)
                .setMessage(R.string.mobile_gateway_replace_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.mobile_gateway_replace_action) { _, _ ->
                    gateway.confirmReplacement()
                }
                .show()
        } else if (value.status != "replacement_required") {
            // Any other status rearms the offer, so a later replacement_required shows the dialog
            // again.
            activity.replacementOfferShown = false
        }
    }
}
