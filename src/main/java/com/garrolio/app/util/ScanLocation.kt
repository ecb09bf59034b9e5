/*
 * Asks the fused location provider for one current fix for a scan batch. The callback gets the fix,
 * or null when location permission is missing, no fix is available or the provider fails (for
 * example when Google Play services are not installed).
 */
package com.garrolio.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

fun currentScanLocation(
    client: FusedLocationProviderClient,
    context: Context,
    onResult: (Location?) -> Unit,
) {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (!fine && !coarse) {
        onResult(null)
        return
    }
    try {
        client.getCurrentLocation(
            if (fine) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            CancellationTokenSource().token,
        )
            .addOnSuccessListener { location: Location? -> onResult(location) }
            .addOnFailureListener { onResult(null) }
    } catch (error: Exception) {
        // A SecurityException (permission revoked meanwhile) or a missing Play services runtime.
        onResult(null)
    }
}
