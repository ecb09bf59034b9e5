/*
 * Exposes MaterialCreationViewModel.save as a no-argument callback bound to one view model
 * instance.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.MaterialCreationViewModel

private class SaveMaterialReference(private val viewModel: MaterialCreationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
