/*
 * Acts on a resolved offline entry by navigating to its guide, putting an expired entry into
 * shared Compose state, or showing error feedback.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

internal suspend fun openDownloadedRouteOnMain(
    authViewModel: AuthViewModel,
    session: Long,
    routeEntry: OfflineDownloadedRouteEntry,
    navController: NavHostController,
    expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
) {
    // If sessionIdentity no longer equals the session captured before the lookup, the stale result
    // is dropped and nothing happens.
    if (authViewModel.uiState.value.sessionIdentity != session) return
    // Guide navigates without the popUpTo and singleTop options that navigateToGuideRoute applies.
    when (val entry = routeEntry) {
        is OfflineDownloadedRouteEntry.Guide -> navController.navigate("route/${entry.guideId}")
        is OfflineDownloadedRouteEntry.ExpiredWithoutGuide -> expiredOfflineEntry.value = entry
        OfflineDownloadedRouteEntry.Unavailable -> OperationFeedbackCenter.show(
            "已下载的内容打不开了，请联网后重新下载",
            OperationFeedbackType.Error
        )
    }
}
