/*
 * Records usage events only while privacy consent is accepted, and delivers them in batches on a
 * background coroutine. Every public call goes through record, which under one lock lazily builds
 * the shared state, applies the event, saves the sequence counter and calls flush. Flush keeps at
 * most one sending job, which takes batches under the lock, posts them, retries with growing
 * delays and keeps receipts for delivered batches. Withdraw cancels sending, drops the state and
 * wipes the stored data.
 */
package com.talvedor.lushu.android.core.analytics

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.config.PrivacyConsentStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 隐私同意边界之后记录匿名 App 分页进入事件。
 */
object UsageAnalytics {
    /**
     * Preferences file that holds the installation id and the saved sequence counter.
     */
    private const val STORE = "ptls_usage_analytics"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    /**
     * Stays null until the first event recorded with consent, and is reset by withdraw.
     */
    private var state: UsageAnalyticsState? = null
    private var sending: Job? = null
    /**
     * Holds at most ten receipts; the oldest is dropped first.
     */
    private val receipts = ArrayDeque<UsageDeliveryReceipt>()

    /**
     * Runs under lock from record. Without consent it returns null, so the event is dropped. The
     * installation id is created once and kept, and the sequence resumes from its saved value.
     */
    private fun prepare(context: Context): UsageAnalyticsState? {
        if (!PrivacyConsentStore.isAccepted(context)) return null
        state?.let { return it }
        val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val installation = preferences.getString("anonymous_installation", null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit { putString("anonymous_installation", it) }
            }
        return UsageAnalyticsState(
            version = "2.0.5",
            build = 219,
            initialSequence = preferences.getLong("sequence", 0)
        ).also { it.enable(installation) }.also { state = it }
    }

    /**
     * 读取当前已保存的访问令牌，随事件一同记录。
     */
    private fun captureCredential(context: Context): String? =
        TokenStore.shared(context).readToken()

    /**
     * Each public recorder runs its lambda on the shared state through record.
     */
    fun foreground(context: Context) = record(context) {
        foreground(captureCredential(context))
    }

    fun background(context: Context) = record(context) { background() }

    fun identityChanged(context: Context) = record(context) {
        identityChanged(captureCredential(context))
    }

    fun page(context: Context, path: String, force: Boolean = false) = record(context) {
        page(path, captureCredential(context), force)
    }

    /**
     * The application context is used for the whole call. The return inside synchronized leaves
     * record entirely when consent is missing. Any failure is logged by class name only and
     * swallowed.
     */
    private fun record(context: Context, block: UsageAnalyticsState.() -> Unit) {
        val appContext = context.applicationContext
        synchronized(lock) {
            try {
                val analytics = prepare(appContext) ?: return
                analytics.block()
                // Saving the sequence after every event lets prepare resume numbering after a
                // restart.
                appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                    .edit { putLong("sequence", analytics.sequence) }
                flush(appContext)
            } catch (e: Exception) {
                Log.w("UsageAnalytics", "Collection unavailable: ${e::class.java.simpleName}")
            }
        }
    }

    /**
     * Always called with lock held, from record or from a finished job's finally block.
     */
    private fun flush(context: Context) {
        if (sending?.isActive == true) return
        if (state?.pendingCount == 0) return
        // The job is created and assigned while the caller holds lock, so its finally block, which
        // also needs lock, sees sending already set to this job.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var gaveUp = false
            try {
                var failures = 0
                while (isActive) {
                    // 在锁内确认同意状态并取出下一批事件。
                    val batch = synchronized(lock) {
                        if (!PrivacyConsentStore.isAccepted(context)) null
                        else state?.nextBatch()
                    } ?: break
                    // Ack is null for an unsuccessful response, missing data, a failed parse or
                    // any exception. Cancellation is rethrown so that withdraw's cancel ends the
                    // loop.
                    val ack = try {
                        ApiClient.mutationService(context).usageEvents(
                            batch.body,
                            ExplicitAuthToken(batch.credential ?: "", suppressSessionEvents = true)
                        ).takeIf { it.isSuccess }
                            ?.data?.let { UsageAnalyticsAck.parse(it, batch.eventIds.size) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (ack == null) {
                        // 连续失败三次后放弃本轮发送，重试间隔逐次递增。
                        failures++
                        if (failures >= 3) {
                            gaveUp = true
                            break
                        }
                        // Example: the first failure waits 2 s, the second 4 s, and the third
                        // gives up.
                        delay(2_000L * failures)
                        continue
                    }
                    synchronized(lock) {
                        state?.acknowledge(batch.eventIds)
                        // Trims before adding, so the queue never exceeds ten entries.
                        while (receipts.size >= 10) receipts.removeFirst()
                        val events = batch.body.getValue("events").jsonArray
                        receipts.addLast(
                            UsageDeliveryReceipt(
                                eventIds = batch.eventIds,
                                received = ack.received,
                                accepted = ack.accepted,
                                duplicate = ack.duplicate,
                                rejected = ack.rejected,
                                eventNames = events.map {
                                    it.jsonObject.getValue("eventName").jsonPrimitive.content
                                },
                                pagePaths = events.map {
                                    it.jsonObject.getValue("pagePath").jsonPrimitive.content
                                }
                            )
                        )
                    }
                    // Only consecutive failures count toward giving up.
                    failures = 0
                }
            } finally {
                synchronized(lock) {
                    // After withdraw, sending is null, so a cancelled old job neither clears a
                    // newer job nor restarts sending.
                    if (sending === coroutineContext[Job]) {
                        sending = null
                        // Starts a new round only if events remain and this round ended without
                        // giving up, cancellation or lost consent.
                        if (!gaveUp && isActive && PrivacyConsentStore.isAccepted(context) &&
                            (state?.pendingCount ?: 0) > 0) flush(context)
                    }
                }
            }
        }
        job.start()
        sending = job
    }

    /**
     * Returns the result of commit. The installation id is erased too, so the next consented event
     * creates a new one.
     */
    fun withdraw(context: Context): Boolean = synchronized(lock) {
        sending?.cancel(); sending = null
        state?.disable(); state = null
        receipts.clear()
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().clear().commit()
    }

    /**
     * Returns a copy taken under lock, so callers never touch the live queue.
     */
    fun deliveryReceipts(): List<UsageDeliveryReceipt> =
        synchronized(lock) { receipts.toList() }
}
