/*
 * Runs a booking availability check and, when it passes, publishes an available state with a
 * one-minute lease. refresh clears the old state, calls the injected reader under a five-second
 * timeout, and keeps the answer only if the status reads AVAILABLE and nothing invalidated the
 * controller meanwhile. Each invalidate bumps a generation counter so late answers are dropped.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement

class HuazhuAvailabilityController(
    private val read: suspend () -> JsonElement?,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private val mutable = MutableStateFlow(HuazhuAvailabilityState())
    val state: StateFlow<HuazhuAvailabilityState> = mutable
    // Stamped into each lease so a result from an older request can be recognised.
    private var generation = 0L
    private var foreground = false
    var lastRequestStartedAt = 0L
        private set

    fun foreground(value: Boolean) {
        foreground = value
        // Opening the booking page is what takes its host out of the foreground, so a link already
        // handed to that page (taken once, within a minute) outlives the host leaving.
        invalidate(keepWebTarget = !value)
    }

    fun invalidate(keepWebTarget: Boolean = false) {
        generation += 1
        if (!keepWebTarget) huazhuWebTargets.clear()
        mutable.value = HuazhuAvailabilityState()
    }

    // Any invalidate replaces the stored lease, so earlier leases fail before expiry; expiry is
    // strict, so at expiresAt the lease is already invalid.
    fun valid(lease: HuazhuLease?): Boolean =
        foreground && lease != null && mutable.value.available && lease == mutable.value.lease && clock() < lease.expiresAt

    fun available() = valid(mutable.value.lease)
    fun now() = clock()

    suspend fun refresh(): Boolean {
        invalidate()
        if (!foreground) return false
        val startGeneration = generation
        val now = clock()
        lastRequestStartedAt = now
        try {
            val response = withTimeout(5000) { read() }
            val elapsed = clock() - now
            // Negative elapsed means the clock went backwards; a start at 1000 and a read at 6001
            // gives 5001 and is rejected.
            if (generation != startGeneration || !foreground || elapsed < 0 || elapsed >= 5001) return false
            val ok = response?.let(::huazhuContractData)?.let { huazhuContractString(it, "status") } == "AVAILABLE"
            // The minute counts from the request start: a start at 1000 gives expiresAt 61000.
            mutable.value = if (ok) HuazhuAvailabilityState(true, HuazhuLease(startGeneration, now + 60_000)) else HuazhuAvailabilityState()
            return ok
        } catch (error: TimeoutCancellationException) {
            // Treat a slow availability request as a normal miss.
        } catch (error: CancellationException) {
            // Must follow the timeout catch, since TimeoutCancellationException is itself a
            // CancellationException.
            throw error
        } catch (error: Exception) {
            // All other availability failures fail closed.
        }
        // Skipped when a newer invalidate already ran, so a newer refresh keeps its generation and
        // result.
        if (generation == startGeneration) invalidate()
        return false
    }
}
