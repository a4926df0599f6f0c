/*
 * Forwards every argument, unchanged and in the same order, to loadCreationState and returns its
 * result, so all creation-load behaviour lives in that function. Because the parameter lists
 * match, any change to loadCreationState's signature must be mirrored here, including the order of
 * the MutableState holders.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun startCreationLoad(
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
    createStorageLocked: MutableState<Boolean>
) = loadCreationState(
    recovery,
    store,
    storage,
    context,
    api,
    busy,
    error,
    pending,
    createConflict,
    createBlocked,
    lastCreated,
    localDraft,
    cap,
    quota,
    createStorageLocked
)
