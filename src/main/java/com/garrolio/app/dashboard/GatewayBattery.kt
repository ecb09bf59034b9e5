/*
 * Holds one gateway's battery reading; percent and measuredAt may be absent.
 */
package com.garrolio.app.dashboard

import java.time.Instant

data class GatewayBattery(val id: String, val name: String, val percent: Int?, val measuredAt: Instant?)
