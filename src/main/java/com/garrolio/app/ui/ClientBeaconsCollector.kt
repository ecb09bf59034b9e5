/*
 * FlowCollector that renders each emitted client beacons state into the activity's beacons content
 * view, with no other side effects.
 */
package com.garrolio.app.ui

import com.garrolio.app.beacons.ClientBeaconsState

import kotlinx.coroutines.flow.FlowCollector

private class ClientBeaconsCollector(
    private val activity: MainActivity,
) : FlowCollector<ClientBeaconsState> {
    override suspend fun emit(value: ClientBeaconsState) {
        activity.binding.beaconsContent.render(value)
    }
}
