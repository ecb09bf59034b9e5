/*
 * Forwards each name string to RecordViewModel.draft, so the view model can be passed as a
 * (String) -> Unit.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.RecordViewModel

private class RecordDraftReference(private val viewModel: RecordViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.draft(name)
    }
}
