/*
 * An immutable catalog screen snapshot published by the repository: the shown key, load status,
 * session, fetched data, refresh flag, last error and account timezone.
 */
package com.garrolio.app.catalog

import com.garrolio.app.account.AccountError
import com.garrolio.app.beacons.BeaconListStatus
import com.garrolio.app.beacons.BeaconSession

data class CatalogState(
    val key: CatalogKey = CatalogKey.Sites,
    val status: BeaconListStatus = BeaconListStatus.SIGN_IN_REQUIRED,
    val session: BeaconSession? = null,
    val data: CatalogData? = null,
    val refreshing: Boolean = false,
    val error: AccountError? = null,
    val timezone: String? = null,
)
