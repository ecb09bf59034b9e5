/*
 * Describes one queued HTTP batch row keyed by batch_id, storing the target URL, JSON body,
 * creation time and retry bookkeeping.
 */
package com.garrolio.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * attemptCount starts at 0 and the last-attempt fields stay null until markFailure sets them;
 * deleteAccountBatches keeps rows whose accountId is null.
 */
@Entity(tableName = "http_outbox")
data class HttpOutboxEntry(
    @PrimaryKey @ColumnInfo(name = "batch_id") val batchId: String,
    @ColumnInfo(name = "endpoint_url") val endpointUrl: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "last_attempt_at") val lastAttemptAt: Long? = null,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "account_id") val accountId: String? = null,
)
