package com.garrolio.app.ui.mock

/** Dashboard item requiring attention. */
data class MockDashboardAlert(val title: String, val detail: String, val severity: String)
