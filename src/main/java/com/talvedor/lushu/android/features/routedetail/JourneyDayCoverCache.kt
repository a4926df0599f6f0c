/*
 * Caches day covers for one scope at a time, keyed by string. Callers get a generation from
 * activate and pass the scope and generation to find and rememberIfCurrent. When activate switches
 * scope, older pairs stop matching, so late results are neither read nor stored. All four methods
 * synchronize on the cache instance.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal class JourneyDayCoverCache {
    private val entries = mutableMapOf<String, JourneyDayCoverEntry>()
    private var scope: JourneyDayCoverScope? = null
    private var generation: Long = 0

    @Synchronized
    fun activate(requestedScope: JourneyDayCoverScope): Long {
        if (scope != requestedScope) {
            val currentSession = scope
            if (
                currentSession == null ||
                requestedScope.sessionIdentity >= currentSession.sessionIdentity
            ) {
                entries.clear()
                scope = requestedScope
                generation += 1
            }
        }
        return generation
    }

    @Synchronized
    fun isCurrent(requestedScope: JourneyDayCoverScope, requestedGeneration: Long): Boolean {
        return scope == requestedScope && generation == requestedGeneration
    }

    @Synchronized
    fun find(
        requestedScope: JourneyDayCoverScope,
        requestedGeneration: Long,
        key: String,
    ): JourneyDayCoverEntry? {
        if (!isCurrent(requestedScope, requestedGeneration)) return null
        return entries[key]
    }

    @Synchronized
    fun rememberIfCurrent(
        requestedScope: JourneyDayCoverScope,
        requestedGeneration: Long,
        key: String,
        cover: ImageAssetSelection?,
    ): Boolean {
        if (!isCurrent(requestedScope, requestedGeneration)) return false
        // Null covers are stored too, so find can tell a day known to have no cover (an entry
        // holding null) from a day not yet looked up (null).
        entries[key] = JourneyDayCoverEntry(cover)
        return true
    }
}
