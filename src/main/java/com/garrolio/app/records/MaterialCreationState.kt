/*
 * Immutable snapshot of one material-creation flow, covering opening, loading, saving, problems
 * and created or completed ids, which the repository publishes as state.
 */
package com.garrolio.app.records

import com.garrolio.app.beacons.BeaconSession

data class MaterialCreationState(
    val open: Boolean = false,
    val session: BeaconSession? = null,
    val connected: Boolean = false,
    val draft: MaterialDraft = MaterialDraft(),
    val preparation: MaterialPreparation? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val problem: CreationProblem? = null,
    val uncertain: Boolean = false,
    val createdId: String? = null,
    val completedId: String? = null,
)
