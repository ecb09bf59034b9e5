/*
 * Queues HTTP batches in http_outbox and drains them oldest first. pending returns only rows still
 * under maxAttempts. A delivered batch is deleted by its id, while a failed one has its attempt
 * count, time and error overwritten.
 */
package com.garrolio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HttpOutboxDao {
    /**
     * REPLACE overwrites any row with the same batch_id, resetting its attempt fields to whatever
     * the new entry carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: HttpOutboxEntry)

    @Query("SELECT * FROM http_outbox WHERE attempt_count < :maxAttempts ORDER BY created_at ASC LIMIT :limit")
    suspend fun pending(limit: Int, maxAttempts: Int): List<HttpOutboxEntry>

    @Query("DELETE FROM http_outbox WHERE batch_id = :batchId")
    suspend fun delete(batchId: String)

    @Query("UPDATE http_outbox SET attempt_count = :attemptCount, last_attempt_at = :attemptedAt, last_error = :error WHERE batch_id = :batchId")
    suspend fun markFailure(batchId: String, attemptCount: Int, attemptedAt: Long, error: String)

    @Query("SELECT COUNT(*) FROM http_outbox")
    suspend fun countAll(): Int

    @Query("DELETE FROM http_outbox WHERE account_id IS NOT NULL")
    suspend fun deleteAccountBatches()

    /**
     * Only rows whose account_id equals guestMarker and whose created_at is before earliest are
     * removed; NULL account_id rows never match.
     */
    @Query("DELETE FROM http_outbox WHERE account_id = :guestMarker AND created_at < :earliest")
    suspend fun deleteExpiredRelayBatches(earliest: Long, guestMarker: String)
}
