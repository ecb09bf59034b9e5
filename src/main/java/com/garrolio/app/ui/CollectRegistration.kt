/*
 * Obtains the gateway from the application context and feeds its registration updates to
 * RegistrationCollector.
 */
package com.garrolio.app.ui

import com.garrolio.app.network.MobileGateway

internal suspend fun MainActivity.collectRegistration() {
    val gateway = MobileGateway.get(applicationContext)
    gateway.registration.collect(RegistrationCollector(this, gateway))
}
