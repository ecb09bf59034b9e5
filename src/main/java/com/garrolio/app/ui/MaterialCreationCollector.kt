/*
 * Collector form of the material creation flow: each state toggles and renders the form and hides
 * destinations while open. On a completed id it closes the keyboard and opens the new material
 * record.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.MaterialCreationState
import com.garrolio.app.records.RecordKind
import com.garrolio.app.records.RecordTarget

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * wasOpen is a caller-supplied BooleanRef, so the previous open value survives across emits and is
 * shared with whoever created it.
 */
private class MaterialCreationCollector(
    private val activity: MainActivity,
    private val wasOpen: Ref.BooleanRef,
) : FlowCollector<MaterialCreationState> {
    override suspend fun emit(value: MaterialCreationState) {
        activity.binding.createMaterialContent.visibility = if (value.open) View.VISIBLE else View.GONE
        activity.binding.createMaterialContent.render(value)
        if (value.open) {
            activity.hideDestinations()
        } else {
            activity.creationExitDialog?.dismiss()
            activity.creationExitDialog = null
            // Restore the selected tab only when the form has just been closed.
            if (wasOpen.element) {
                activity.showDestination(activity.binding.bottomNavigation.selectedItemId)
            }
        }
        // Updated after the restore check, so that check compares against the previous state; for
        // example, true then false restores the tab once.
        wasOpen.element = value.open

        value.completedId?.let { materialId ->
            activity.creations.consumeCompletion()
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(activity.binding.root.windowToken, 0)
            activity.records.open(
                RecordTarget(
                    kind = RecordKind.MATERIAL,
                    id = materialId,
                ),
            )
        }
    }
}
