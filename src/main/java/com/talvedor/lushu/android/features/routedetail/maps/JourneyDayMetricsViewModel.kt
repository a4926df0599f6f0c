/*
 * Loads metrics for one selected journey day and exposes them as a state flow. ensureSelection
 * records the selection, cancels any running request and raises a generation counter, then either
 * hides the panel or starts a load. retry restarts the load only after a retryable failure.
 * startLoad sets Loading, fetches through ApiClient, maps the response with the day index and
 * publishes the outcome only while its generation and selection are still current.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.NativeJourneyMetrics
import com.talvedor.lushu.android.core.network.NativeJourneyMetricsMapper
import com.talvedor.lushu.android.core.network.NativeReadResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class JourneyDayMetricsViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<UiState>(UiState.Hidden)
    val uiState: StateFlow<UiState> = _uiState

    private var requestJob: Job? = null
    private var requestGeneration = 0L
    private var activeSelection: JourneyDayMetricsSelection? = null

    fun ensureSelection(selection: JourneyDayMetricsSelection?) {
        // A selection equal to the current one is ignored, so repeated calls with the same value
        // do not restart a load.
        if (selection == activeSelection) return

        activeSelection = selection
        requestJob?.cancel()
        requestJob = null
        // Raising the counter makes any coroutine still running stale, even if it finishes before
        // the cancellation reaches it.
        requestGeneration += 1
        val generation = requestGeneration

        if (selection == null) {
            _uiState.value = UiState.Hidden
            return
        }

        startLoad(selection, generation)
    }

    fun retry() {
        val selection = activeSelection ?: return
        // Retry acts only in the failure state; while Hidden, Loading or showing Content it does
        // nothing.
        if (_uiState.value !is UiState.RetryableFailure) return

        requestJob?.cancel()
        requestGeneration += 1
        startLoad(selection, requestGeneration)
    }

    private fun startLoad(
        selection: JourneyDayMetricsSelection,
        generation: Long,
    ) {
        _uiState.value = UiState.Loading
        requestJob = viewModelScope.launch {
            try {
                val response =
                    ApiClient.service(getApplication()).nativeJourneyMetrics(
                        selection.routeId,
                        selection.journeyId,
                    )
                val mapped = NativeJourneyMetricsMapper.journeyMetrics(
                    response,
                    selection.routeId,
                    selection.journeyId,
                    selection.dayIndex,
                )
                // Results of a superseded request or selection are dropped.
                if (generation != requestGeneration || selection != activeSelection) return@launch
                _uiState.value =
                    when (mapped) {
                        is NativeReadResult.Success ->
                            UiState.Content(mapped.value)

                        is NativeReadResult.Failure ->
                            if (JourneyDayMetricsAccessPolicy.isRetryable(mapped.error)) {
                                UiState.RetryableFailure
                            } else {
                                UiState.Hidden
                            }
                    }
            } catch (error: CancellationException) {
                // Rethrown so that a cancel from ensureSelection or retry ends the coroutine
                // instead of showing a failure.
                throw error
            } catch (error: Throwable) {
                // Any other exception from the service or mapper becomes a retryable failure,
                // unless the request is already stale.
                if (generation != requestGeneration || selection != activeSelection) return@launch
                _uiState.value = UiState.RetryableFailure
            }
        }
    }

    sealed interface UiState {
        data object Hidden : UiState

        data object Loading : UiState

        data class Content(
            val metrics: NativeJourneyMetrics,
        ) : UiState

        data object RetryableFailure : UiState
    }
}
