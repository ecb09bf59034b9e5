/*
 * Drives the material creation form from creations.state: its content is shown and rendered,
 * destinations are hidden while it is open, and a completed id opens the new material record.
 */
package com.garrolio.app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.garrolio.app.records.RecordKind
import com.garrolio.app.records.RecordTarget

internal suspend fun MainActivity.collectMaterialCreationState() {
    // Previous open value; starting false means a first closed state restores no tab.
    var wasOpen = false
    creations.state.collect { state ->
        binding.createMaterialContent.visibility = if (state.open) View.VISIBLE else View.GONE
        binding.createMaterialContent.render(state)
        if (state.open) {
            hideDestinations()
        } else {
            // Closing the form also dismisses any pending exit dialog.
            creationExitDialog?.dismiss()
            creationExitDialog = null
            // Restore the selected tab only when the form has just been closed.
            if (wasOpen) showDestination(binding.bottomNavigation.selectedItemId)
        }
        wasOpen = state.open

        state.completedId?.let { materialId ->
            creations.consumeCompletion()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(binding.root.windowToken, 0)
            records.open(RecordTarget(kind = RecordKind.MATERIAL, id = materialId))
        }
    }
}
