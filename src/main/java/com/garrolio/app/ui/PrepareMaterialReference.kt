/*
 * Exposes MaterialCreationViewModel.prepare as a no-argument callback bound to one held view model
 * instance.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.MaterialCreationViewModel

private class PrepareMaterialReference(private val viewModel: MaterialCreationViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.prepare()
    }
}
