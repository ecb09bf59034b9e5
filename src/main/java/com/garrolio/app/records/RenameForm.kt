/*
 * State of the rename form: the edited draft, an optional snapshot, progress flags and the last
 * failure.
 */
package com.garrolio.app.records

data class RenameForm(
    val draft: String = "",
    val snapshot: RenameSnapshot? = null,
    val preparing: Boolean = false,
    val saving: Boolean = false,
    val failure: RenameFailure? = null,
)
