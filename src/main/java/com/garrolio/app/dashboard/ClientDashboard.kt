/*
 * Bundles dashboard metrics with gateway batteries, defaulting to every known widget and no
 * optional errors.
 */
package com.garrolio.app.dashboard

data class ClientDashboard(
    val metrics: DashboardMetrics,
    val gateways: List<GatewayBattery>?,
    val widgets: List<String> = dashboardWidgetIds,
    val optionalErrors: Boolean = false,
)
