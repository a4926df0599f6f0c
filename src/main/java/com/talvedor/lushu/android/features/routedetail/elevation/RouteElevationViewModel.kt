/*
 * Holds the elevation state for a route detail screen: a per-day elevation curve in uiState and a
 * whole-route aggregate in aggregate, each exposed as a StateFlow. ensureSelection picks a day
 * through RouteElevationSelectionPolicy and hands it to select. select fetches the profile from
 * the API and falls back to downloaded data from OfflineJourneyDaySource when offline or when the
 * request fails. loadAggregate runs independently and skips repeat requests for the same route
 * through aggregateRequestedFor. A generation counter, bumped by select, clear and onCleared, lets
 * a running coroutine drop results that arrive after a newer request or a reset.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.canTryDownloadedContent
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.offline.OfflineJourneyDaySource
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RouteElevationViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow<RouteElevationUiState>(
        RouteElevationUiState.NoEligibleDay,
    )
    val uiState: StateFlow<RouteElevationUiState> = _uiState
    private val _aggregate = MutableStateFlow<RouteAggregateElevation?>(null)
    val aggregate: StateFlow<RouteAggregateElevation?> = _aggregate

    /**
     * Each profile coroutine captures this value at launch and writes uiState only while it still
     * matches, so a slow response for an earlier day cannot overwrite the state of a later one.
     */
    private var requestGeneration: Long = 0
    private var activeRequest: Job? = null
    /**
     * Route whose aggregate is pending or loaded; null means nothing is held, so the next valid
     * call fetches again.
     */
    private var aggregateRequestedFor: Int? = null

    fun loadAggregate(
        routeId: Int,
        hasFullAccess: Boolean,
        hasVerifiedRouteId: Boolean,
        networkAvailable: Boolean = getApplication<Application>().hasUsableInternetNetwork(),
    ) {
        // 没有完整权限、routeId 未校验或无效时不请求后端
        if (!hasFullAccess || !hasVerifiedRouteId || routeId <= 0) {
            aggregateRequestedFor = null
            _aggregate.value = null
            return
        }
        if (!networkAvailable) {
            // 离线时不请求后端
            aggregateRequestedFor = null
            _aggregate.value = null
            return
        }
        // Repeat calls for the same route return here whether the earlier request is still running
        // or already succeeded; only a failure or a reset clears the field and allows a retry.
        if (aggregateRequestedFor == routeId) return
        aggregateRequestedFor = routeId
        viewModelScope.launch {
            val result = try {
                Result.success(queryRouteAggregateElevation(ApiClient.service(getApplication()), routeId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // 请求期间目标已变化则丢弃结果
            if (aggregateRequestedFor != routeId) return@launch
            result.fold(
                onSuccess = { _aggregate.value = it },
                onFailure = { error ->
                    aggregateRequestedFor = null
                    _aggregate.value = null
                    OperationFeedbackCenter.show(
                        error.userVisibleMessage("全程海拔加载失败"),
                        OperationFeedbackType.Error,
                    )
                }
            )
        }
    }

    fun ensureSelection(
        availableDays: List<RouteElevationSelection>,
        hasFullAccess: Boolean,
    ) {
        if (!hasFullAccess) {
            clear(RouteElevationUiState.PreviewExcluded)
            return
        }
        // A null result means no day qualifies, so any running request is cancelled and the state
        // becomes NoEligibleDay.
        val selection = RouteElevationSelectionPolicy.preferred(
            availableDays = availableDays,
            currentSelection = _uiState.value.selection,
        ) ?: run {
            clear(RouteElevationUiState.NoEligibleDay)
            return
        }
        select(selection)
    }

    fun select(
        selection: RouteElevationSelection,
        force: Boolean = false,
    ) {
        val current = _uiState.value
        // The same selection is not requested again while it is Loading or shown as Content; a
        // Failed state or force = true reloads it, for example on retry.
        if (!force && current.selection == selection &&
            (current is RouteElevationUiState.Loading || current is RouteElevationUiState.Content)
        ) {
            return
        }
        requestGeneration += 1
        val generation = requestGeneration
        activeRequest?.cancel()
        _uiState.value = RouteElevationUiState.Loading(selection)
        activeRequest = viewModelScope.launch {
            // Without a network, a downloaded curve is tried first; if none exists, the API call
            // still runs and its failure goes through the fallback below.
            if (!getApplication<Application>().hasUsableInternetNetwork()) {
                val offlineCurve = withContext(Dispatchers.IO) {
                    OfflineJourneyDaySource.readDayElevation(
                        context = getApplication(),
                        selection = selection,
                        isOfflineFailure = true,
                    )
                }
                if (offlineCurve != null) {
                    if (generation == requestGeneration) {
                        _uiState.value = RouteElevationUiState.Content(selection, offlineCurve)
                    }
                    return@launch
                }
            }
            val result = try {
                val response = ApiClient.service(getApplication()).routeJourneyElevationProfile(
                    routeId = selection.routeId,
                    journeyId = selection.journeyId,
                )
                // An unsuccessful response and a null mapping both become failures, so they share
                // the offline fallback and the Failed state.
                if (!response.isSuccess) {
                    throw IllegalStateException(response.displayMessage)
                }
                Result.success(
                    RouteElevationProfileMapper.map(response.data, selection)
                        ?: throw IllegalStateException("海拔数据暂不可用")
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // A newer select, clear or onCleared has bumped the counter, so this result is stale.
            if (generation != requestGeneration) return@launch
            result.exceptionOrNull()?.let { error ->
                val offlineCurve = withContext(Dispatchers.IO) {
                    OfflineJourneyDaySource.readDayElevation(
                        context = getApplication(),
                        selection = selection,
                        isOfflineFailure = error.canTryDownloadedContent() ||
                            !getApplication<Application>().hasUsableInternetNetwork(),
                    )
                }
                if (offlineCurve != null) {
                    if (generation == requestGeneration) {
                        _uiState.value = RouteElevationUiState.Content(selection, offlineCurve)
                    }
                    return@launch
                }
            }
            // Reached on success, or on failure when no downloaded curve was found.
            _uiState.value = result.fold(
                onSuccess = {
                    RouteElevationUiState.Content(selection, it)
                },
                onFailure = {
                    RouteElevationUiState.Failed(
                        selection,
                        it.userVisibleMessage("海拔没加载出来"),
                    )
                },
            )
        }
    }

    private fun clear(state: RouteElevationUiState) {
        // Equal states return early, so repeated calls neither cancel work nor bump the
        // generation.
        if (_uiState.value == state) return
        requestGeneration += 1
        activeRequest?.cancel()
        activeRequest = null
        _uiState.value = state
    }

    override fun onCleared() {
        // Bumping the generation stops any coroutine that is still finishing from writing state.
        requestGeneration += 1
        activeRequest?.cancel()
        super.onCleared()
    }
}
