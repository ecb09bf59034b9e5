/*
 * One immutable snapshot of the dashboard screen; by default it needs sign-in and holds no
 * session, data or error.
 */
package com.garrolio.app.dashboard

import com.garrolio.app.account.AccountError
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.BeaconSession

data class DashboardState(
    val status: BeaconListStatus = BeaconListStatus.SIGN_IN_REQUIRED,
    val session: BeaconSession? = null,
    val data: ClientDashboard? = null,
    val refreshing: Boolean = false,
    val error: AccountError? = null,
    val timezone: String? = null
)
