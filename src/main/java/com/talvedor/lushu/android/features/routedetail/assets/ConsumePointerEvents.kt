package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so touches do not reach the content underneath.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns on its own; it ends only when the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { change -> change.consume() }
    }
}
