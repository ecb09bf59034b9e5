/*
 * Binds RecordViewModel.dismissRename to a no-argument function object that calls it each time it
 * is invoked.
 */
package com.garrolio.app.ui

import com.garrolio.app.records.RecordViewModel

private class DismissRenameReference(private val viewModel: RecordViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRename()
    }
}
