/*
 * Waits for a fresh settled viewport, then polls latest until two reads one quiet window apart
 * return the same instance.
 */
package com.talvedor.lushu.android.features.home.map

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 总览按需刷新的视口时机：等"相机确已移入且稳定"的 settled 视口。
 *
 * (1) 最多等 [waitForNewMs]，直到来一段非空且不是 [armedFrom]（同一引用）的新 settled 视口；
 * (2) 若此时仍没有视口，则一直等到首个非空 settled；
 * (3) 之后反复睡 [quietMs] 安静窗，安静窗前后读到的是同一视口即返回它。
 */
suspend fun <T> awaitSettledViewport(
    settled: Flow<T>,
    latest: () -> T,
    waitForNewMs: Long,
    quietMs: Long,
    armedFrom: T = latest(),
): T {
    // The result is ignored; this only bounds how long a new instance is awaited.
    withTimeoutOrNull(waitForNewMs) { settled.first { it != null && it !== armedFrom } }
    if (latest() == null) settled.first { it != null }
    while (true) {
        val candidate = latest()
        delay(quietMs)
        // Compared by identity, so an equal but newly emitted viewport restarts the loop.
        if (latest() === candidate) return latest()
    }
}
