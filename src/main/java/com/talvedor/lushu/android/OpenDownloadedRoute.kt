/*
 * Resolves a route's offline entry on IO, then passes it with the caller's session to
 * openDownloadedRouteOnMain.
 */
package com.talvedor.lushu.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.talvedor.lushu.android.features.auth.AuthViewModel
import com.talvedor.lushu.android.features.offline.OfflineDownloadedRouteEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打开已下载内容：先在 IO 线程查出离线入口，再回到主线程按入口类型跳转详情页、提示过期或报错。
 */
internal suspend fun openDownloadedRoute(
    context: Context,
    routeId: Int,
    authViewModel: AuthViewModel,
    session: Long,
    navController: NavHostController,
    expiredOfflineEntry: MutableState<OfflineDownloadedRouteEntry.ExpiredWithoutGuide?>,
) {
    // The storage lookup stays off the UI thread.
    val entry = withContext(Dispatchers.IO) { loadOfflineRouteEntry(context, routeId) }
    // Main.immediate skips a re-dispatch when already on main, where navigation and state writes
    // happen.
    withContext(Dispatchers.Main.immediate) {
        openDownloadedRouteOnMain(authViewModel, session, entry, navController, expiredOfflineEntry)
    }
}
