/*
 * Holds the ordered widget ids that ClientDashboard uses as its default widget list.
 */
package com.garrolio.app.dashboard

val dashboardWidgetIds = listOf(
    "kpi-active",
    "kpi-hour",
    "kpi-day",
    "kpi-stale",
    "battery",
    "temperature",
    "freshness",
    "geofences",
    "detections",
)
