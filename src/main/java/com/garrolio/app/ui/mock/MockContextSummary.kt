package com.garrolio.app.ui.mock

/** Important context counts. */
data class MockContextSummary(val name: String, val summary: String)
