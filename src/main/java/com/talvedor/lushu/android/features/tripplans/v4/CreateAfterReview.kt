/*
 * Finishes a reviewed trip creation by calling replaceAfterReview and publishing the outcome
 * through the caller's Compose state holders; failures go to recoverAfterFailure along with the
 * same holders.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun createAfterReview(
    creation: Trip40CreateRecovery,
    created: MutableState<String?>,
    createConflict: MutableState<Trip40Request?>,
    pending: MutableState<Trip40Request?>,
    previewStale: MutableState<Boolean>,
    createStorageLocked: MutableState<Boolean>,
    createBlocked: MutableState<Trip40Request?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val result = creation.replaceAfterReview()
        created.value = result
        createConflict.value = null
        pending.value = null
    } catch (cause: CancellationException) {
        // This is rethrown ahead of the Exception catch, so cancelling the coroutine is never
        // treated as a creation failure.
        throw cause
    } catch (cause: Exception) {
        recoverAfterFailure(
            creation,
            previewStale,
            createStorageLocked,
            pending,
            createConflict,
            createBlocked,
            error,
            cause
        )
    } finally {
        // Reset on every exit path, cancellation included.
        busy.value = false
    }
}
