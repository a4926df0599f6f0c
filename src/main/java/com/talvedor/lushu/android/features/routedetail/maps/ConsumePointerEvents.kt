package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Waits for pointer events and consumes all changes.
 */
private suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns normally; ends only when the coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Consumed changes count as handled, so other pointer handlers ignore them.
        event.changes.forEach(PointerInputChange::consume)
    }
}
