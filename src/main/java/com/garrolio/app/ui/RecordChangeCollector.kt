/*
 * FlowCollector that toasts each record change belonging to the activity's current records
 * session.
 */
package com.garrolio.app.ui

import android.widget.Toast

import com.garrolio.app.records.RecordChange

import kotlinx.coroutines.flow.FlowCollector

private class RecordChangeCollector(
    private val activity: MainActivity,
) : FlowCollector<RecordChange> {
    override suspend fun emit(value: RecordChange) {
        // Session is read at emit time; a change from another session is ignored.
        if (value.session == activity.records.state.value.session) {
            Toast.makeText(
                activity,
                if (value.created) "Matériel créé" else "Nom enregistré",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
