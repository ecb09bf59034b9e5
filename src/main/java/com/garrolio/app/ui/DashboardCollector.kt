/*
 * FlowCollector that renders each emitted dashboard state into the activity's dashboard content
 * view and does nothing else.
 */
package com.garrolio.app.ui

import com.garrolio.app.dashboard.DashboardState

import kotlinx.coroutines.flow.FlowCollector

private class DashboardCollector(
    private val activity: MainActivity,
) : FlowCollector<DashboardState> {
    override suspend fun emit(value: DashboardState) {
        activity.binding.dashboardContent.render(value)
    }
}
