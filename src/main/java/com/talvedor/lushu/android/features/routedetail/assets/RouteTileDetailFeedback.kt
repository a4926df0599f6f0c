/*
 * Feed update each viewport snapshot and the current time; it returns the phase plus when to call
 * again, keeping its timers per viewport generation. Every result is stored by set, so stale
 * snapshots get the last answer, and retry restarts the waiting clock for the current generation.
 */
package com.talvedor.lushu.android.features.routedetail.assets

/**
 * 轻量时间状态机——根据视口瓦片的加载进度决定“高清细节”提示处于哪个阶段。
 */
class RouteTileDetailFeedback {

    private var generation = Long.MIN_VALUE
    private var waitingSince: Long? = null
    private var wasWaitingVisible = false
    private var successUntil: Long? = null
    private var decision = RouteTileDetailDecision(RouteTileDetailPhase.HIDDEN)

    fun update(view: RouteTileDetailViewport, nowMs: Long): RouteTileDetailDecision {
        // Older generations are ignored, and a new generation discards all timers.
        if (view.generation < generation) return decision
        if (view.generation != generation) {
            generation = view.generation
            waitingSince = null
            wasWaitingVisible = false
            successUntil = null
        }
        if (view.expected <= 0) {
            waitingSince = null
            wasWaitingVisible = false
            successUntil = null
            return set(RouteTileDetailPhase.HIDDEN)
        }
        if (view.ready) {
            // SUCCESS shows for 1000 ms only if WAITING or SLOW had been shown; e.g. ready at 5000
            // gives SUCCESS until 6000, then HIDDEN.
            if (wasWaitingVisible && successUntil == null) successUntil = nowMs + 1_000L
            successUntil?.let { until ->
                if (nowMs < until) return set(RouteTileDetailPhase.SUCCESS, until)
            }
            return set(RouteTileDetailPhase.HIDDEN)
        }
        successUntil = null
        if (view.failed > 0) return set(RouteTileDetailPhase.FAILED)
        // Timeline from the first unready call at 0: HIDDEN until 350, WAITING until 8350, then
        // SLOW with no further check time.
        val since = waitingSince ?: nowMs.also { waitingSince = it }
        val waitingAt = since + 350L
        if (nowMs < waitingAt) return set(RouteTileDetailPhase.HIDDEN, waitingAt)
        val slowAt = waitingAt + 8_000L
        if (nowMs < slowAt) {
            wasWaitingVisible = true
            return set(RouteTileDetailPhase.WAITING, slowAt)
        }
        wasWaitingVisible = true
        return set(RouteTileDetailPhase.SLOW)
    }

    fun retry(view: RouteTileDetailViewport, nowMs: Long) {
        if (view.generation != generation) return
        waitingSince = nowMs
        wasWaitingVisible = false
        successUntil = null
        // Nothing is returned; the stored decision asks for a recheck 350 ms later.
        decision = RouteTileDetailDecision(RouteTileDetailPhase.HIDDEN, nowMs + 350L)
    }

    private fun set(
        phase: RouteTileDetailPhase,
        next: Long? = null,
    ): RouteTileDetailDecision =
        RouteTileDetailDecision(phase, next).also { decision = it }
}
