/*
 * Renders every client beacons state into the beacons content view.
 */
package com.garrolio.app.ui

internal suspend fun MainActivity.collectClientBeacons() {
    clientBeacons.state.collect { state ->
        binding.beaconsContent.render(state)
    }
}
