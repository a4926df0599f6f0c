/*
 * Opens a downloaded text guide or high-resolution map for one route in two phases. An IO phase
 * looks up the offline entry and resolves a shortcut only for Guide entries. A main-thread phase
 * then acts on that pair. The phases share only the captured values and the expiredOfflineEntry
 * holder, which the main phase writes so the caller can react.
 */
package com.talvedor.lushu.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.offline.OfflineAssetKind
import com.talvedor.lushu.android.features.offline.OfflineAssetShortcutResolution
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess
import com.talvedor.lushu.android.features.offline.OfflineRouteDetailSource
import com.talvedor.lushu.android.features.offline.resolveOfflineAssetShortcut
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

/**
 * `PtlsAppScaffold` 里打开已下载离线资源的挂起 lambda：在 IO 线程上查
 * [OfflineRouteAccess.entryForNativeRoute]，并用 [resolveOfflineAssetShortcut] 解析快捷入口
 * （读 [OfflineRouteDetailSource.readOutcome]，避免阻塞主线程），再切回主线程；会话未变时：
 * 已过期的条目交给 expiredOfflineEntry，可打开的导航到文字指南/高清图，只能看详情的导航到路线页，
 * 其余提示错误。
 */
internal class OfflineAssetOpenFlow(
    private val context: Context,
    private val routeId: Int,
    private val kind: OfflineAssetKind,
    private val authViewModel: AuthViewModel,
    private val sessionIdentity: Long,
    private val navController: NavHostController,
    private val expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
) {
    suspend fun run() {
        // The IO block returns a Pair, and this line destructures it so that both results cross
        // back to the main dispatcher together.
        val (entry, resolution) = kotlinx.coroutines.withContext(
            kotlinx.coroutines.Dispatchers.IO,
        ) {
            val entry = OfflineRouteAccess.entryForNativeRoute(context, routeId)
            // Only a Guide entry has a guideId to read stored detail from. Every other entry maps
            // to Unavailable without touching disk.
            val resolution = if (entry is OfflineDownloadedRouteEntry.Guide) {
                resolveOfflineAssetShortcut(
                    OfflineRouteDetailSource.readOutcome(context, entry.guideId, true),
                    kind,
                )
            } else {
                OfflineAssetShortcutResolution.Unavailable
            }
            entry to resolution
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main.immediate) {
            // If the session changed while IO ran, nothing is navigated, shown or written.
            if (authViewModel.uiState.value.sessionIdentity != sessionIdentity) return@withContext
            // This check must run before the resolution checks. An expired entry always carries
            // Unavailable, so without it the entry would fall through to the error toast.
            if (entry is OfflineDownloadedRouteEntry.ExpiredWithoutGuide) {
                expiredOfflineEntry.value = entry
                return@withContext
            }
            if (resolution is OfflineAssetShortcutResolution.Open) {
                val resolvedRoute = resolution.route
                val assetRoute = when (kind) {
                    OfflineAssetKind.TEXT_GUIDE ->
                        assetRoute("textGuide", resolvedRoute) +
                            "?sessionIdentity=$sessionIdentity"
                    // Uri.encode keeps titles with reserved characters from breaking the query;
                    // for example, "A&B" becomes "A%26B".
                    OfflineAssetKind.HIGH_RESOLUTION_MAP ->
                        assetRoute("routeMap", resolvedRoute) +
                            "?title=${Uri.encode(resolvedRoute.title)}&sessionIdentity=$sessionIdentity"
                }
                navController.navigate(assetRoute)
            } else if (resolution is OfflineAssetShortcutResolution.OpenRouteDetail &&
                entry is OfflineDownloadedRouteEntry.Guide
            ) {
                // The Guide check is needed for the smart cast to reach guideId. It always holds
                // here, because non-Guide entries resolve to Unavailable.
                navController.navigate("route/${entry.guideId}")
            } else {
                // Reached for any other resolution, including Unavailable from a missing,
                // non-expired entry.
                OperationFeedbackCenter.show("已下载的内容打不开了，请联网后重新下载", OperationFeedbackType.Error)
            }
        }
    }
}
