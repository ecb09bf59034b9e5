/*
 * Alert priority levels from critical down to informational, each with a French label.
 */
package com.garrolio.app.ui.mock

enum class MockAlertPriority(val label: String) {
    CRITICAL("Critique"),
    HIGH("Élevée"),
    INFO("Information")
}
