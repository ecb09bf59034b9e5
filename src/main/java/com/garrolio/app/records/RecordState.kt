/*
 * Immutable snapshot of a record view: target, beacon session, loaded data, status flags and an
 * optional rename form.
 */
package com.garrolio.app.records

import com.garrolio.app.account.AccountError
import com.garrolio.app.beacons.BeaconSession

/**
 * All defaults give an empty, idle starting state.
 */
data class RecordState(
    val target: RecordTarget? = null,
    val session: BeaconSession? = null,
    val data: RecordData? = null,
    val loading: Boolean = false,
    val error: AccountError? = null,
    val connected: Boolean = false,
    val timezone: String? = null,
    val rename: RenameForm? = null,
)
