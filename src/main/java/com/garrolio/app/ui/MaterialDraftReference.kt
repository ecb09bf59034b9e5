/*
 * Adapts MaterialCreationViewModel.draft into a (MaterialDraft) -> Unit function object that
 * forwards each draft unchanged to the view model it holds.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.MaterialCreationViewModel
import com.garrolio.app.records.MaterialDraft

private class MaterialDraftReference(private val viewModel: MaterialCreationViewModel) : (MaterialDraft) -> Unit {
    override fun invoke(draft: MaterialDraft) {
        viewModel.draft(draft)
    }
}
