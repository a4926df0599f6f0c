/*
 * Runs a single trip-creation command through a journal in the pending store, so that an
 * interrupted create can be retried with the same request id instead of being sent as a new one.
 * Each send writes the prepared command under the create key before calling the API, then rewrites
 * it with the outcome phase. Every read goes through entry, which folds the key-conflict record
 * into the result as KEY_REJECTED. A conflict is resolved through discardAfterReview or
 * replaceAfterReview, and a failed store write holds the command in memory, which stops execute.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private const val KEY = "create"
private const val LAST_CREATED = "last-created"
/**
 * Separate record that entry reads; a command stored here is reported as KEY_REJECTED.
 */
private const val REJECTED = "key-conflict:$KEY"

/**
 * Create-only request-id recovery state machine. Every execution carries the caller's
 * command envelope.
 */
class Trip40CreateRecovery(
    private val api: Trip40Api,
    private val store: Trip40PendingStore,
) {
    /**
     * Set only when a store write throws. While it is set, pending returns null, blocked returns
     * it, and execute throws COMMAND_OUTCOME_UNRECORDED.
     */
    private var blockedInMemory: Trip40Request? = null

    fun conflict(): Trip40Request? =
        entry()?.takeIf { it.phase == Trip40CommandPhase.KEY_REJECTED }

    fun pending(): Trip40Request? =
        if (blockedInMemory != null) {
            null
        } else {
            entry()?.takeIf { it.retryable }
        }

    fun blocked(): Trip40Request? =
        blockedInMemory ?: entry()?.takeIf { it.blocked }

    fun discardAfterReview() {
        // requireNotNull throws when there is no conflict, and check throws when something is
        // blocked or pending; the conflicting command is then stored finished as ABANDONED.
        val conflict = requireNotNull(conflict())
        check(blocked() == null && pending() == null)
        store.write(KEY, conflict.finished(Trip40CommandPhase.ABANDONED))
    }

    suspend fun replaceAfterReview(): String {
        val conflict = requireNotNull(conflict())
        check(blocked() == null && pending() == null)
        // The replacement carries a fresh request id in its body and no plan id yet.
        val replacement = (
            conflict.copy(
                body = JsonObject(conflict.body + ("requestId" to JsonPrimitive(UUID.randomUUID().toString()))),
                planId = null,
            )
        ).prepared()
        // The replacement goes through send, so it is journaled under the create key and takes the
        // conflict's place.
        return send(replacement)
    }

    @Throws(Trip40Fault::class)
    suspend fun execute(request: Trip40Request, retry: Boolean = false): String {
        val existing = entry()
        val legacy = blockedInMemory ?: existing?.takeIf { it.blocked }
        // An unrecorded outcome stops every execute, whether or not it is a retry.
        if (legacy != null) throw Trip40Fault("COMMAND_OUTCOME_UNRECORDED")
        if (!retry) {
            // A fresh create is allowed only when nothing is journaled, the entry is terminal, or
            // the server definitely rejected it.
            if (existing == null || existing.terminal || existing.phase == Trip40CommandPhase.BUSINESS_REJECTED) return send(request)
            throw Trip40Fault("REQUEST_ID_REVIEW_REQUIRED")
        }
        val target = existing?.takeIf(Trip40Request::retryable)
        // A retry must replay exactly what is journaled; the same requestId with an edited body is
        // refused.
        if (target == null || request.requestId != target.requestId || request.body != target.body) {
            throw Trip40Fault("REQUEST_ID_REVIEW_REQUIRED")
        }
        // The command is already acknowledged, for example after finish failed at the detail read,
        // so it is finished without being resent.
        if (target.phase == Trip40CommandPhase.ACKNOWLEDGED) return finish(target)
        // Without a plan id there is no receipt, so the request is resent; any state other than
        // NOT_COMMITTED counts as committed.
        val receipt = target.planId?.let { api.receipt(it, target.requestId) }
        return if (receipt == null || receipt.text("state") == "NOT_COMMITTED") {
            send(target)
        } else {
            acknowledge(target, receipt)
        }
    }

    private fun entry(): Trip40Request? {
        val current: Trip40Request? = store.read(KEY)
        val rejected: Trip40Request? = store.read(REJECTED)
        // A KEY_REJECTED result comes only from the rejected record, either when the create key is
        // empty or when a LEGACY_BLOCKED entry shares its request id.
        return when {
            current == null -> rejected?.copy(phase = Trip40CommandPhase.KEY_REJECTED)
            current.phase == Trip40CommandPhase.LEGACY_BLOCKED &&
                rejected?.requestId == current.requestId ->
                current.copy(phase = Trip40CommandPhase.KEY_REJECTED)
            else -> current
        }
    }

    private suspend fun send(command: Trip40Request): String {
        val prepared = command.prepared()
        // Writing before the call leaves a prepared entry if the process dies mid-request.
        persist(prepared)
        val receipt = try {
            api.execute(prepared)
        } catch (error: CancellationException) {
            throw error
        } catch (fault: Trip40Fault) {
            persist(
                prepared.copy(
                    phase = when {
                        fault.isRequestIdConflict() -> Trip40CommandPhase.KEY_REJECTED
                        fault.isDefiniteWriteRejection() -> Trip40CommandPhase.BUSINESS_REJECTED
                        else -> Trip40CommandPhase.UNKNOWN
                    }
                )
            )
            throw fault
        } catch (error: Exception) {
            // Any other failure leaves the server outcome open, so the phase becomes UNKNOWN.
            persist(prepared.copy(phase = Trip40CommandPhase.UNKNOWN))
            throw error
        }
        return acknowledge(prepared, receipt)
    }

    private suspend fun acknowledge(command: Trip40Request, receipt: JsonObject): String {
        // The receipt's planId wins, and the command's own planId is the fallback; requireNotNull
        // throws if both are missing.
        val planId = requireNotNull(receipt.text("planId") ?: command.planId)
        val acknowledged = command.copy(
            planId = trip40Id(planId),
            acknowledgement = receipt,
            phase = Trip40CommandPhase.ACKNOWLEDGED,
        )
        persist(acknowledged)
        return finish(acknowledged)
    }

    private suspend fun finish(acknowledged: Trip40Request): String {
        val planId = requireNotNull(acknowledged.planId)
        val tripId = trip40Id(planId)
        // The created plan must be readable before the journal is finalized.
        api.detail(tripId)
        try {
            // LAST_CREATED is written before the create key, so a failure between the two writes
            // lands in the catch below.
            store.write(LAST_CREATED, acknowledged.finished())
            store.write(KEY, acknowledged.finished())
        } catch (error: Exception) {
            blockedInMemory = acknowledged.prepared()
            throw Trip40Fault("COMMAND_STORAGE_LOCKED", 0)
        }
        return tripId
    }

    private fun persist(command: Trip40Request) {
        try {
            store.write(KEY, command)
        } catch (error: Exception) {
            blockedInMemory = command.prepared()
            throw Trip40Fault("COMMAND_STORAGE_LOCKED", 0)
        }
    }
}
