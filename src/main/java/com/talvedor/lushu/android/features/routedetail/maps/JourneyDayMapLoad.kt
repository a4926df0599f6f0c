package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import com.talvedor.lushu.android.core.map.MapPerfLog
import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.routedetail.access.RouteMapAccessPolicy
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapViewModel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One load attempt. Every state write goes through guard, so results are dropped once a newer load
 * has changed loadGeneration.
 */
internal class JourneyDayMapLoad(
    private val generation: Long,
    private val key: String,
    private val identity: String,
    private val retainedOnline: UiState.Loaded?,
    private val policy: RouteMapAccessPolicy,
    private val networkAvailable: Boolean,
    private val viewModel: JourneyDayMapViewModel,
    private val guideId: Int,
    private val mainJourneyId: String?,
    private val journeyId: String,
    private val dateId: String?,
    private val journeyType: Int,
) {
    suspend fun run() {
        // Either the caller's snapshot or a live check showing no usable network skips the online
        // request entirely.
        if (!networkAvailable || !viewModel.getApplication<Application>().hasUsableInternetNetwork()) {
            val offline = withContext(Dispatchers.IO) { viewModel.offlinePayload(guideId, journeyType, journeyId) }
            if (offline != null) {
                guard { loadedKey = key; _uiState.value = UiState.Loaded(offline, fromOfflinePackage = true) }
                return
            }
            // With no downloaded package, already shown online content is kept instead of being
            // replaced by the failure.
            guard {
                loadedKey = key
                _uiState.value = retainedOnline
                    ?: UiState.Failed("没有网络，这部分内容也还没下载。联网后再试，或提前下载离线内容。", true)
            }
            return
        }
        val perf = MapPerfLog.now()
        val loaded = runCatching {
            withContext(Dispatchers.Default) {
                viewModel.loadPayload(policy, journeyType, journeyId, mainJourneyId, dateId, guideId)
            }
        }
        MapPerfLog.step("dayMap.load", perf, if (loaded.isSuccess) "ok" else "failed")
        val nextState = loaded.fold(
            onSuccess = { UiState.Loaded(it.first, fetchedSnapshot = it.second) },
            onFailure = { error ->
                if (journeyPathFailureKind(error) == JourneyPathFailureKind.NoTrack) {
                    // A missing track is its own state and never falls back to the offline
                    // package.
                    UiState.NoTrack
                } else {
                    // Any other failure tries the downloaded package before reporting an error.
                    val offline = withContext(Dispatchers.IO) {
                        viewModel.offlinePayload(guideId, journeyType, journeyId)
                    }
                    if (offline != null) {
                        UiState.Loaded(offline, fromOfflinePackage = true)
                    } else {
                        UiState.Failed(
                            userVisibleMessage(error, "路线加载失败"),
                            isOfflineFailure(error),
                        )
                    }
                }
            },
        )
        // Retained online state replaces a failure only for connectivity-like errors.
        // BackendFailureException always shows the failure.
        val stableState = stateAfterOnlineReload(
            next = nextState,
            retained = retainedOnline,
            nextFailed = nextState is UiState.Failed,
            connectivityFailure = loaded.exceptionOrNull()?.let { error ->
                error !is BackendFailureException &&
                    (canTryDownloadedContent(error) ||
                        !viewModel.getApplication<Application>().hasUsableInternetNetwork())
            } == true,
        )
        guard {
            loadedKey = key
            // Identity is recorded only for online, non-package results.
            // shouldKeepOnlineDayMapWhenOffline compares against it later.
            onlineLoadedIdentity = identity.takeIf {
                stableState is UiState.Loaded && !stableState.fromOfflinePackage
            }
            _uiState.value = stableState
        }
    }

    /**
     * Runs block only if no newer load has started since this one was created.
     */
    private inline fun guard(block: JourneyDayMapViewModel.() -> Unit) {
        if (generation == viewModel.loadGeneration) viewModel.block()
    }
}
