/*
 * Lists the beacon list states, from sign-in required through loading to ready or error.
 */
package com.garrolio.app.beacons

enum class BeaconListStatus { SIGN_IN_REQUIRED, CHECKING_ACCOUNT, LOADING, READY, ERROR }
