/*
 * Waits for a forced reload to finish, then shows an unlocked or not-yet-unlocked toast only if
 * the state is Loaded and lastLoadedAtMs changed during the reload.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import kotlinx.coroutines.Job

internal suspend fun RouteDetailViewModel.finishEntitlementRefresh(
    job: Job,
    loadedAtBefore: Long?,
) {
    // 等刷新任务结束后再判断结果。
    job.join()
    val loaded = _uiState.value as? RouteDetailViewModel.UiState.Loaded ?: return
    if (!entitlementRefreshActuallyReloaded(loadedAtBefore, lastLoadedAtMs)) return
    val (message, type) = entitlementRefreshFeedback(loaded.route.hasAccess)
    OperationFeedbackCenter.show(message, type)
}
