/*
 * Returns a press handler that, when enabled, runs the current action once on press, then after
 * 400ms every 120ms until release; reading latest.value each time calls the newest action.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 按住连点：按下先触发一次，400ms 后每 120ms 重复触发，松开（或取消）时停止。
 */
internal fun repeatDayPress(
    enabled: Boolean,
    latest: State<() -> Unit>,
): (suspend PressGestureScope.(Offset) -> Unit) = { _ ->
    if (enabled) {
        coroutineScope {
            latest.value()
            val repeater =
                launch {
                    delay(400)
                    while (isActive) {
                        latest.value()
                        delay(120)
                    }
                }
            try {
                tryAwaitRelease()
            } finally {
                // In finally, so repeats stop on release, on a cancelled press, or if this
                // coroutine is cancelled.
                repeater.cancel()
            }
        }
    }
}
