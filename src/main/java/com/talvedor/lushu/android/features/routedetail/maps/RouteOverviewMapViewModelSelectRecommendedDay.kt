package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RouteOverviewMapViewModel.loadRecommendedDay(
    current: RouteOverviewMapViewModel.UiState.Loaded,
    day: MapGameDay,
    requestKey: String,
    guideId: Int,
    mainJourneyId: String?
) {
    // Offline-package pages and devices without usable internet read the stored day on the IO
    // dispatcher and never call the network; a missing local day becomes a message, not a failure.
    if (current.fromOfflinePackage || !hasUsableInternetNetwork(getApplication<Application>())) {
        val dayPayload = withContext(Dispatchers.IO) {
            localDayPayload(
                guideId = guideId,
                day = day
            )
        }
        // Drop the result if another day has been selected in the meantime.
        val latest = _uiState.value as? RouteOverviewMapViewModel.UiState.Loaded ?: return
        if (latest.selectedDay?.id != day.id || dayRequestKey != requestKey) return
        _uiState.value = latest.copy(
            selectedDayPayload = dayPayload,
            error = overviewOfflineDayMessage(
                localAvailable = dayPayload != null,
                pageFromOfflinePackage = latest.fromOfflinePackage
            ),
            isRefreshing = false
        )
        return
    }
    // Blank or missing journey and date ids throw inside runCatching, so they reach onFailure as
    // user-visible errors rather than escaping.
    val payloadResult = runCatching {
        val journeyId = mainJourneyId?.takeUnless { it.isBlank() }
            ?: error("这条线路的路线信息不完整")
        val dateId = day.dateId?.takeUnless { it.isBlank() }
            ?: error("第 ${day.dayIndex} 天的路线信息不完整")
        val service = ApiClient.service(getApplication<Application>())
        withContext(Dispatchers.Default) {
            fetchRecommendedDayPayload(
                service = service,
                journeyId = journeyId,
                dateId = dateId,
                day = day,
                startOrdinal = guideId
            )
        }
    }
    // Drop the result if another day has been selected in the meantime.
    val latest = _uiState.value as? RouteOverviewMapViewModel.UiState.Loaded ?: return
    if (latest.selectedDay?.id != day.id || dayRequestKey != requestKey) return
    // On failure the day payload already shown stays in place; only the error and refresh flag
    // change.
    _uiState.value = payloadResult.fold(
        onSuccess = { (dayPayload, dayError) ->
            latest.copy(selectedDayPayload = dayPayload, error = dayError, isRefreshing = false)
        },
        onFailure = { error ->
            latest.copy(
                error = when (journeyPathFailureKind(error)) {
                    // A no-track failure gets its own short text instead of the generic load
                    // message.
                    JourneyPathFailureKind.NoTrack -> "暂无轨迹"
                    else -> userVisibleMessage(error, "当天路线加载失败")
                },
                isRefreshing = false
            )
        }
    )
}
