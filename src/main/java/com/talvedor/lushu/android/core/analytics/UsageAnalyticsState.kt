/*
 * Keeps an in-memory queue of usage events along with the session, identity and visibility state
 * that decide what gets recorded. Nothing is recorded until enable supplies the installation ID,
 * and disable wipes the queue and the identity and presence flags. foreground, page and
 * identityChanged append events, and a credential change drops queued events and starts a new
 * session. nextBatch keeps returning the same oldest events until acknowledge removes their IDs.
 */
package com.talvedor.lushu.android.core.analytics

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class UsageAnalyticsState(
    private val version: String,
    private val build: Int,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    initialSequence: Long = 0,
) {
    // session and occurredAt are kept outside the JSON so that batching and expiry can read them
    // without parsing.
    private class Pending(
        val id: String,
        val session: String,
        val occurredAt: Long,
        val json: JsonObject,
    )

    private val pending = ArrayDeque<Pending>()
    private var enabled = false
    private var anonymousId = ""
    private var session = ""
    private var token: String? = null
    private var identityInitialized = false
    private var launched = false
    private var foreground = false
    private var backgroundAt: Long? = null
    private var lastPage: String? = null

    // Counts every appended event, including evicted or expired ones, and is never reset here, so
    // initialSequence lets numbering continue.
    var sequence = initialSequence
        private set

    val pendingCount: Int get() = pending.size

    fun enable(installationId: String) {
        enabled = true
        anonymousId = installationId
    }

    fun disable() {
        enabled = false
        pending.clear()
        anonymousId = ""
        session = ""
        token = null
        identityInitialized = false
        launched = false
        foreground = false
        lastPage = null
    }

    fun identityChanged(credential: String?) {
        if (!enabled) return
        // An empty credential counts as no credential.
        val normalized = credential?.takeIf { it.isNotEmpty() }
        if (identityInitialized && token == normalized) return
        // The first call only records the identity. A later change discards events queued under
        // the old identity and, if visible, re-emits app_show and the last page in the new
        // session.
        val restorePresence = identityInitialized
        pending.clear()
        token = normalized
        identityInitialized = true
        session = newId()
        if (restorePresence && foreground) {
            append("app_show", "app", APP_PAGE_PATH)
            lastPage?.let { append("page_view", "page", it) }
        }
    }

    fun foreground(credential: String?) {
        if (!enabled) return
        identityChanged(credential)
        if (foreground) return
        val backgroundedAt = backgroundAt
        // Example: backgrounded at 1,000,000 ms and shown at 1,300,000 ms is exactly 300,000 ms,
        // which reaches the timeout and starts a new session.
        if (backgroundedAt != null && now() - backgroundedAt >= SESSION_TIMEOUT_MS) {
            session = newId()
        }
        foreground = true
        backgroundAt = null
        // app_launch is emitted once per enable/disable cycle, on the first foreground.
        if (!launched) {
            append("app_launch", "app", APP_PAGE_PATH)
            launched = true
        }
        append("app_show", "app", APP_PAGE_PATH)
    }

    fun background() {
        if (!foreground) return
        foreground = false
        backgroundAt = now()
    }

    fun page(path: String, credential: String?, force: Boolean = false) {
        // Only listed paths are tracked, and only while visible. A repeat of the last page is
        // ignored unless force is set.
        if (!enabled || !foreground || !USAGE_PAGE_PATHS.contains(path)) return
        identityChanged(credential)
        if (!force && lastPage == path) return
        lastPage = path
        append("page_view", "page", path)
    }

    private fun append(name: String, type: String, path: String) {
        val occurredAt = now()
        val id = newId()
        sequence += 1
        // Evicts the oldest events so the queue never exceeds MAX_PENDING_EVENTS.
        while (pending.size >= MAX_PENDING_EVENTS) pending.removeFirst()
        pending.addLast(
            Pending(
                id = id,
                session = session,
                occurredAt = occurredAt,
                json = buildJsonObject {
                    put("eventName", name)
                    put("eventType", type)
                    put("pagePath", path)
                    putJsonObject("props") {
                        put("schemaVersion", 1)
                        put("eventId", id)
                        put("occurredAtMs", occurredAt)
                        put("sequence", sequence)
                        put("appSessionId", session)
                        put("buildNumber", build)
                    }
                },
            ),
        )
    }

    fun nextBatch(): UsageAnalyticsBatch? {
        while (pending.firstOrNull()?.let { now() - it.occurredAt > RETENTION_MS } == true) {
            pending.removeFirst()
        }
        val first = pending.firstOrNull() ?: return null
        // Takes up to MAX_EVENTS_PER_BATCH consecutive events from the head's session, so the
        // body's single sessionId matches every event. A queue A,A,B,A yields two A events.
        val batch = pending.takeWhile { it.session == first.session }.take(MAX_EVENTS_PER_BATCH)
        return UsageAnalyticsBatch(
            credential = token,
            eventIds = batch.map { it.id },
            body = buildJsonObject {
                put("appVersion", version)
                put("platform", "android")
                put("anonymousId", anonymousId)
                put("sessionId", first.session)
                put("events", JsonArray(batch.map { it.json }))
            },
        )
    }

    // IDs not in the queue are ignored, so a repeated acknowledgement changes nothing.
    fun acknowledge(ids: List<String>) {
        val completed = ids.toSet()
        pending.removeAll { completed.contains(it.id) }
    }
}
