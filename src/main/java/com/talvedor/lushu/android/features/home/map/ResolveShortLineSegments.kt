/*
 * Fetches the segmented path of a route's main journey under the segmentRequests semaphore,
 * reusing segments cached by token and journey. Parsing runs on Dispatchers.Default, and failures
 * become an empty list. Results reach the cache, lastLoadedRoutes and the UI state only while the
 * request, token and segment generation are still current.
 */
package com.talvedor.lushu.android.features.home.map

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the short-line segments of one route and caches them per
 * token and main journey.
 */
internal suspend fun HomeOverviewMapViewModel.resolveShortLineSegments(
    route: OverviewRouteItem,
    requestId: Long,
    token: String,
    generation: Long,
) {
    val mainJourneyId =
        route.mainJourneyId ?: return
    segmentRequests.acquire()
    // 缓存读取与拉取都在 finally 中释放信号量；异常落为空列表，不向外抛出。
    val segments: List<List<DoubleArray>>
    try {
        val cacheKey = token to mainJourneyId
        segments =
            shortLineSegments[cacheKey] ?: try {
                val response = accountSource.segmentedPath(mainJourneyId, token)
                if (!response.isSuccess) {
                    emptyList()
                } else {
                    withContext(Dispatchers.Default) {
                        overviewShortLineSegments(response.data)
                    }
                }
            } catch (e: CancellationException) {
                // 带出协程取消须原样上抛：吞掉取消会让结构化并发链失稳。
                throw e
            } catch (_: Exception) {
                // 其他异常静默兜底为空列表。
                emptyList()
            }
    } finally {
        segmentRequests.release()
    }
    // Stale or empty results are dropped here: a newer request, a changed token or a bumped
    // generation discards them, so an empty list is never cached.
    if (!accessIsCurrent(requestId, token) || generation != segmentGeneration || segments.isEmpty()) return
    // Once 64 entries exist, the whole cache is cleared before inserting, which keeps it at no
    // more than 64 entries.
    if (shortLineSegments.size >= 64) shortLineSegments.clear()
    shortLineSegments[token to mainJourneyId] = segments
    // 只刷新已加载 route 列表和当前 UiState。
    lastLoadedRoutes =
        lastLoadedRoutes.map { current ->
            if (current.guideId == route.guideId && current.mainJourneyId == mainJourneyId) {
                current.copy(mainSegments = segments)
            } else {
                current
            }
        }
    _uiState.value = homeOverviewMapStateAfterBoundsLoad(_uiState.value, lastLoadedRoutes)
}
