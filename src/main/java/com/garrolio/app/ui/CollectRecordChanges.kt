/*
 * Toasts each record change from AccountServices when its session equals the current records
 * session, with a created or name-saved message.
 */
package com.garrolio.app.ui

import android.widget.Toast

import com.garrolio.app.account.AccountServices

internal suspend fun MainActivity.collectRecordChanges() {
    AccountServices.recordChanges.collect { change ->
        if (change.session == records.state.value.session) {
            Toast.makeText(
                this,
                if (change.created) "Matériel créé" else "Nom enregistré",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
