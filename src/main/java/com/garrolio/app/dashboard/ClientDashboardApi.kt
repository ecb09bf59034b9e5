/*
 * Suspending source of the client dashboard; what the force flag changes is left to each
 * implementation.
 */
package com.garrolio.app.dashboard

interface ClientDashboardApi {
    suspend fun dashboard(force: Boolean): ClientDashboard
}
