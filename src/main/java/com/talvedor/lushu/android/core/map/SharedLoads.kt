/*
 * Shares one in-flight Deferred per key: a get for a key whose load is still active returns that
 * Deferred, otherwise a new async load starts in the scope and drops its own map entry when it
 * completes. cancelAll cancels and forgets every tracked load.
 */
package com.talvedor.lushu.android.core.map

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class SharedLoads<K : Any, V>(
    private val scope: CoroutineScope
) {
    private val inFlight = mutableMapOf<K, Deferred<V>>()

    fun get(key: K, load: suspend () -> V): Deferred<V> {
        // An entry that has already completed or been cancelled is ignored here, so the key starts
        // a fresh load.
        val existing = inFlight[key]?.takeIf { it.isActive }
        if (existing != null) return existing

        val deferred = scope.async {
            load()
        }
        inFlight[key] = deferred
        deferred.invokeOnCompletion {
            // Only drop the entry if a newer load hasn't replaced it meanwhile.
            if (inFlight[key] === deferred) {
                inFlight.remove(key)
            }
        }
        return deferred
    }

    fun getActiveCount(): Int =
        if (inFlight.isEmpty()) 0 else inFlight.values.count { it.isActive }

    fun cancelAll() {
        inFlight.values.forEach(Deferred<V>::cancel)
        inFlight.clear()
    }
}
