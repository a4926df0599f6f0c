/*
 * Swallows all pointer input: every change of each event is consumed in an endless loop that stops
 * only when its coroutine is cancelled.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.consumeAllPointerChanges() {
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
