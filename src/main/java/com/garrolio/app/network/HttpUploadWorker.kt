/*
 * Drains the HTTP outbox from a WorkManager coroutine worker. When scan consent is granted, it
 * loads pending batches from the gateway database and routes each one by endpoint and account: to
 * the guest relay, to the signed-in account gateway, or to HttpSender.sendJson. Each batch is then
 * deleted, marked as failed or dropped, depending on the result. Afterwards the worker publishes
 * the remaining count and a sync label to BeaconRepository, and asks for a retry only after a
 * retryable failure under the cap or an unexpected exception.
 */
package com.garrolio.app.network

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.account.AccountServices
import com.garrolio.app.account.AccountStatus
import com.garrolio.app.data.GatewayDatabase
import com.garrolio.app.data.HttpOutboxEntry
import com.garrolio.app.util.BeaconRepository
import com.garrolio.app.util.PrefsManager
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException

class HttpUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            // Respect user consent: only upload if consent is explicitly granted
            val prefs = PrefsManager(applicationContext)
            // A null consent counts as not granted, just like false. Returning success rather than
            // retry keeps WorkManager from rescheduling while consent is absent.
            if (prefs.getScanConsent() != true) {
                return ListenableWorker.Result.success()
            }

            val dao = GatewayDatabase.get(applicationContext).httpOutboxDao()
            val sender = HttpSender()
            var hasRetryableFailure = false
            // Entries are handled one at a time in the order returned, so one failing batch does
            // not stop the ones after it.
            val entries = dao.pending(50, MAX_ATTEMPTS)
            for (entry in entries) {
                val isGuestRelayEntry =
                    entry.endpointUrl == GuestMobileRelay.OUTBOX_MARKER
                // The relay sentinel is checked before accountId, so a relay entry that also
                // carries an account still goes through GuestMobileRelay.
                val result = if (isGuestRelayEntry) {
                    GuestMobileRelay.send(applicationContext, entry.payloadJson)
                } else if (entry.accountId != null) {
                    sendAccountBatch(entry)
                } else {
                    sender.sendJson(entry.endpointUrl, entry.payloadJson)
                }
                when (result) {
                    is HttpSendResult.Success -> {
                        dao.delete(entry.batchId)
                        // This timestamp is refreshed after every successful batch, so it ends at
                        // the last success of the run.
                        BeaconRepository.setLastUploadAt(System.currentTimeMillis())
                    }
                    is HttpSendResult.Failure -> {
                        // For example, an account batch at attemptCount 18 that fails retryably
                        // gets nextAttempt 19 and is kept. At attemptCount 19 it reaches 20 and is
                        // deleted, and a non-retryable failure jumps straight to 20.
                        val nextAttempt = if (result.retryable)
                            entry.attemptCount + 1
                        else
                            MAX_ATTEMPTS
                        // Plain endpoints keep their failed batches; relay and account batches are dropped once final
                        if ((!isGuestRelayEntry && entry.accountId == null) ||
                            (result.retryable && nextAttempt < MAX_ATTEMPTS)
                        ) {
                            dao.markFailure(
                                entry.batchId,
                                nextAttempt,
                                System.currentTimeMillis(),
                                result.message.take(500)
                            )
                            // Plain-endpoint batches that reach the cap are stored with their
                            // message but do not request a retry.
                            if (result.retryable && nextAttempt < MAX_ATTEMPTS) {
                                hasRetryableFailure = true
                            }
                        } else {
                            dao.delete(entry.batchId)
                        }
                    }
                }
            }
            // The count covers every remaining row, including plain-endpoint batches kept at the
            // cap, so the label can report waiting batches even when the run returns success.
            val pending = dao.countAll()
            BeaconRepository.setPendingUploads(pending)
            BeaconRepository.setLastSyncInfo(
                if (pending == 0) "HTTP : synchronisé" else "HTTP : $pending lot(s) en attente")
            if (hasRetryableFailure) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation propagates instead of being turned into a retry by the
            // catch below.
            throw cancelled
        } catch (_: Exception) {
            // Any other exception, such as a database error or a failing send call, makes the
            // whole run a retry. Batches already deleted or marked before the error stay that way.
            ListenableWorker.Result.retry()
        }
    }

    private suspend fun sendAccountBatch(
        entry: HttpOutboxEntry
    ): HttpSendResult {
        val state =
            AccountServices.repository(applicationContext).state.value
        val account = state.account
        // A batch queued under another account, or during sign-out, fails non-retryably, so doWork
        // deletes it.
        if (account?.id != entry.accountId ||
            state.status == AccountStatus.SIGNING_OUT
        ) {
            return HttpSendResult.Failure(
                "Session GeoBeacons différente",
                retryable = false
            )
        }

        return try {
            val response = AccountServices.mobileGatewayApi(applicationContext)
                .json(
                    MobileGateway.PATH,
                    JsonParser.parseString(entry.payloadJson).asJsonObject
                )
            val status = response.get("status")?.asString
            // Any other status, including a missing field, is final and not retried.
            if (status == "accepted") {
                val positioned = response.get("positioned")?.asInt ?: 0
                if (positioned > 0) {
                    Log.i("GeoBeaconsRelay", "Positions acceptées : $positioned")
                }
                HttpSendResult.Success(200)
            } else {
                HttpSendResult.Failure(
                    "Relais GeoBeacons indisponible pour ce compte",
                    retryable = false
                )
            }
        } catch (error: AccountException) {
            // Only network, server and rate-limit errors are retryable, and the enum name becomes
            // the stored message. Other exceptions, such as a payload that is not a JSON object,
            // reach the catch in doWork.
            HttpSendResult.Failure(
                message = error.reason.name,
                retryable = error.reason in setOf(
                    AccountError.NETWORK,
                    AccountError.SERVER,
                    AccountError.RATE_LIMITED
                )
            )
        }
    }

    companion object {
        /**
         * This value is passed to pending, assigned to non-retryable failures and bounds the retry
         * checks in doWork.
         */
        private const val MAX_ATTEMPTS = 20
    }
}
