package com.talvedor.lushu.android.features.home.map

import android.os.SystemClock
import com.talvedor.lushu.android.core.map.MapViewportBounds

/**
 * Short-lived cache of route lists per viewport key.
 *
 * A remembered result for the same key is returned as is; otherwise the current
 * routes and all remembered routes are merged by guide id and filtered to the
 * given viewport. Entries expire after two minutes.
 */
internal class OverviewViewportPreview(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private data class Entry(
        val key: List<Int>,
        val routes: List<OverviewRouteItem>,
        val at: Long,
    )

    private val entries = ArrayDeque<Entry>()

    fun clear() = entries.clear()

    fun remember(key: List<Int>, routes: List<OverviewRouteItem>) {
        /**
         * One entry per key; re-remembering moves it to the newest end.
         */
        entries.removeAll { it.key == key }
        entries += Entry(key, routes, now())
        /**
         * Keeps six entries at most, oldest dropped first.
         */
        while (entries.size > 6) entries.removeFirst()
    }

    fun routes(
        key: List<Int>,
        bounds: MapViewportBounds,
        current: List<OverviewRouteItem>,
    ): List<OverviewRouteItem> {
        // Negative ages count as expired too.
        entries.removeAll { (now() - it.at) !in 0L..120_000L }

        entries.findLast { it.key == key }?.let { return it.routes }

        val nearest = entries.flatMap { it.routes }
        // associateBy keeps the last item per guide id, so remembered routes override current
        // ones.
        return (current + nearest)
            .associateBy { it.guideId }
            .values
            .filter { overviewRouteIntersects(it, bounds) }
            .sortedBy { it.guideId }
    }
}
