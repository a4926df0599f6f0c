/*
 * Holds at most one URL behind a random key and returns it once, when asked with that key before
 * its deadline on the injected clock. A new offer replaces any earlier one.
 */
package com.talvedor.lushu.android.features.routedetail.hz

import android.os.SystemClock
import java.util.UUID

class HuazhuWebTargetCache(
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * Key, URL and deadline in clock milliseconds.
     */
    private var target: Triple<String, String, Long>? = null

    // The offered target stays valid for one minute and can be taken once.
    fun offer(url: String): String =
        "huazhu-${UUID.randomUUID()}".also { target = Triple(it, url, clock() + 60_000) }

    fun take(key: String): String? {
        val cached = target ?: return null
        // A wrong key leaves the stored target in place for the right one.
        if (cached.first != key) return null
        // Cleared before the expiry check, so an expired match is discarded too; offered at 1000,
        // the deadline is 61000, and a take at 61000 returns null.
        target = null
        return cached.second.takeIf { clock() < cached.third }
    }

    fun clear() {
        target = null
    }
}
