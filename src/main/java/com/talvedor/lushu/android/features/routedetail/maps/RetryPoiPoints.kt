package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendFailureException
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryPoiPoints(
    current: RouteOverviewMapViewModel.UiState.Loaded,
    model: RouteOverviewMapViewModel,
    scope: String,
    dateId: String?,
    generation: Long,
    guideId: Int,
    journeyType: Int,
) {
    val outcome = try {
        // These checks throw inside the try, so the user-facing message becomes a failure Result.
        if (current.fromOfflinePackage || !hasUsableInternetNetwork(model.getApplication())) {
            error("没有网络，请联网后重试游玩点")
        }
        // Only the "overview" scope may run without a dateId.
        if (scope != "overview" && dateId.isNullOrBlank()) {
            error("这段行程的信息不完整，请返回线路页重试")
        }
        val response = withContext(Dispatchers.IO) {
            fetchRetryPoiResponse(model, guideId, journeyType, dateId)
        }
        if (!response.isSuccess) {
            throw BackendFailureException(response.code, response.displayMessage)
        }
        val parsed = withContext(Dispatchers.Default) {
            retryPoiPointsParse(response)
        }
        Result.success(parsed)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // Ignore the result if a newer load has started in the meantime.
    if (generation != model.loadGeneration) {
        return
    }
    // If the state is no longer Loaded, the outcome is dropped.
    val currentStateNow = model._uiState.value as? RouteOverviewMapViewModel.UiState.Loaded ?: return
    model._uiState.value = currentStateNow.applyMapGamePoiRetry(scope, outcome)
}
