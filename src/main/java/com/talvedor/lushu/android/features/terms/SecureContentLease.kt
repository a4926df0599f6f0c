/*
 * Reference-counts requests to mark a window secure: the first acquire turns the flag on, and the
 * last release restores the flag's earlier value. Callers supply how to read and set the flag, and
 * each acquire returns its own release function.
 */
package com.talvedor.lushu.android.features.terms

import java.util.IdentityHashMap

class SecureContentLease<T : Any>(
    private val isSecure: (T) -> Boolean,
    private val setSecure: (T, Boolean) -> Unit,
) {
    private data class State(
        var count: Int,
        val wasSecure: Boolean,
    )

    /**
     * IdentityHashMap compares keys by reference, so distinct window objects that are equal by
     * equals() are still counted separately.
     */
    private val windows = IdentityHashMap<T, State>()

    fun acquire(window: T): () -> Unit {
        val state = windows[window]
        if (state == null) {
            // Records the flag before this class changed it, so the final release can restore it.
            windows[window] = State(count = 1, wasSecure = isSecure(window))
            setSecure(window, true)
        } else {
            state.count += 1
        }
        var released = false
        return {
            // A second call to the same release function does nothing, so it cannot drop another
            // holder's count.
            if (!released) {
                released = true
                val currentState = windows[window]
                if (currentState != null) {
                    currentState.count -= 1
                    if (currentState.count == 0) {
                        windows.remove(window)
                        // A window that was already secure before the first acquire stays secure.
                        if (!currentState.wasSecure) {
                            setSecure(window, false)
                        }
                    }
                }
            }
        }
    }
}
