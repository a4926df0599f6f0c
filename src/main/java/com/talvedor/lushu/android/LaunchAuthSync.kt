/*
 * Launches syncAuthStates in the given scope with the four shared states and returns at once, so
 * the sync lives only as long as that scope.
 */
package com.talvedor.lushu.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchAuthSync(
    scope: CoroutineScope,
    context: Context,
    scopeSessionIdentity: MutableState<Long>,
    authGeneration: MutableState<Int>,
    authSyncRunning: MutableState<Boolean>,
    authSyncPending: MutableState<Boolean>,
) {
    scope.launch {
        syncAuthStates(context, scopeSessionIdentity, authGeneration, authSyncRunning, authSyncPending)
    }
}
