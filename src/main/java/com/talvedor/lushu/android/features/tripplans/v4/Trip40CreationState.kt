package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads what a new plan resumes from: the journaled create (retryable, refused for its request id
 * or blocked), the plan created last, the local draft and the capabilities with the blank quota.
 * A read that fails leaves its own state empty and says why; a locked journal stops creating.
 */
internal suspend fun loadCreationState(
    recovery: Trip40CreateRecovery,
    store: Trip40PendingStore,
    storage: Trip40DraftStorage,
    context: Context,
    api: Trip40Api,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<Trip40Request?>,
    createConflict: MutableState<Trip40Request?>,
    createBlocked: MutableState<Trip40Request?>,
    lastCreated: MutableState<String?>,
    localDraft: MutableState<Trip40Plan?>,
    cap: MutableState<Trip40Capabilities?>,
    quota: MutableState<Int?>,
    createStorageLocked: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        withContext(Dispatchers.IO) {
            createBlocked.value = recovery.blocked()
            pending.value = recovery.pending()
            createConflict.value = recovery.conflict()
            lastCreated.value = store.read("last-created")?.planId
        }
        createStorageLocked.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        createStorageLocked.value = (cause as? Trip40Fault)?.reason == "COMMAND_STORAGE_LOCKED"
        error.value = cause.trip40Message()
    }
    try {
        localDraft.value = withContext(Dispatchers.IO) { loadSavedDraft(storage, null, context) }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = error.value ?: Trip40Fault("DRAFT_STORAGE_UNREADABLE").message
    }
    try {
        val capabilities = api.capabilities()
        cap.value = capabilities
        quota.value = capabilities.blankQuota
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = error.value ?: cause.trip40Message()
    } finally {
        busy.value = false
    }
}

/**
 * After a create failed, the journal says what is outstanding now. Changed official content makes
 * the preview stale, and a journal that can't be written any more locks creating.
 */
internal fun recoverAfterFailure(
    creation: Trip40CreateRecovery,
    previewStale: MutableState<Boolean>,
    createStorageLocked: MutableState<Boolean>,
    pending: MutableState<Trip40Request?>,
    createConflict: MutableState<Trip40Request?>,
    createBlocked: MutableState<Trip40Request?>,
    error: MutableState<String?>,
    cause: Exception,
) {
    val reason = (cause as? Trip40Fault)?.reason
    previewStale.value = reason == "SOURCE_VERSION_CONFLICT"
    createStorageLocked.value = reason == "COMMAND_STORAGE_LOCKED"
    try {
        createBlocked.value = creation.blocked()
        pending.value = creation.pending()
        createConflict.value = creation.conflict()
    } catch (unreadable: Exception) {
        createStorageLocked.value = true
    }
    error.value = cause.trip40Message()
}
