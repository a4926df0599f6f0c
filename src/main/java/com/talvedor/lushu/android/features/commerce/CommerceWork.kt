/*
 * Runs a controller action and settles its result, touching state only while generation still
 * equals the value the action started with.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException

internal suspend fun CommerceController.work(action: suspend () -> Unit, current: Long) {
    try {
        action()
    } catch (error: CancellationException) {
        // Rethrown so that cancellation propagates instead of being shown as an error.
        throw error
    } catch (error: Exception) {
        if (generation == current) update { it.copy(error = error.userVisibleMessage("暂时没有完成，请稍后重试")) }
    } finally {
        finishWork(current)
    }
}

private fun CommerceController.finishWork(current: Long) {
    if (generation == current) {
        update { it.copy(loading = false, busy = false) }
        // A queued read runs once and is cleared before running, so it cannot repeat.
        pendingRead?.also { pendingRead = null; it() }
    }
}
