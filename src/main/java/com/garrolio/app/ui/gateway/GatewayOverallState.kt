/*
 * Three overall gateway states, chosen by GatewayPresentation.overallState.
 */
package com.garrolio.app.ui.gateway

enum class GatewayOverallState {
    ACTIVE,
    ATTENTION,
    INACTIVE
}
