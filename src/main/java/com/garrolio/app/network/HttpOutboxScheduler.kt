/*
 * Queues a one-time HttpUploadWorker that waits for any network connection and, after a retry,
 * backs off exponentially from 10 seconds (10, 20, 40 s and so on).
 */
package com.garrolio.app.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object HttpOutboxScheduler {

    private const val UNIQUE_WORK = "geobeacons-http-outbox"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<HttpUploadWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()

        // APPEND_OR_REPLACE chains the new request after any pending one under this name, or
        // starts a fresh chain if the earlier one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request
        )
    }
}
