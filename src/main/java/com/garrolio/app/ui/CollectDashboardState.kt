/*
 * Renders every emitted dashboard state into the dashboard content view while collecting.
 */
package com.garrolio.app.ui

internal suspend fun MainActivity.collectDashboardState() {
    clientDashboard.state.collect { value ->
        binding.dashboardContent.render(value)
    }
}
