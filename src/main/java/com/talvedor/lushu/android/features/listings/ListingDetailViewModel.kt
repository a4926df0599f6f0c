/*
 * Loads one listing's detail from the network and exposes it as a state flow of Loading, Loaded or
 * Failed. load builds a kind-and-id key, cancels any earlier request and starts a new one on the
 * view model scope. The response is mapped into detail data, and Benefit listings may have
 * commerce configuration added through loadBenefitPresentation.
 */
package com.talvedor.lushu.android.features.listings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.commerce.CommerceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ListingDetailViewModel(application: Application) : AndroidViewModel(application) {
    sealed interface UiState {
        data object Loading : UiState
        data class Loaded(val detail: ListingDetailData) : UiState
        data class Failed(val message: String, val isOffline: Boolean = false) : UiState
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var loadedKey: String? = null
    private var loadJob: Job? = null

    fun load(id: Long, kind: ListingKind, force: Boolean = false) {
        val key = "$kind:$id"
        // Example: a second load(5, Benefit) after "Benefit:5" has loaded returns at once, while a
        // Failed or Loading state for that key still reloads.
        if (!force && loadedKey == key && _state.value is UiState.Loaded) return
        loadedKey = key
        _state.value = UiState.Loading
        // Cancelling here stops an older request from replacing the newer one's state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val nextState = runCatching {
                val response = when (kind) {
                    ListingKind.Activity -> ApiClient.service(getApplication()).selfDrivingInfo(id)
                    ListingKind.Benefit -> ApiClient.service(getApplication()).partnersInfo(id)
                }
                // Turning a failed response into an exception sends its message to onFailure.
                if (!response.isSuccess) error(response.displayMessage)
                val base = ListingDetailMapper.map(response.data, kind)
                // Commerce configuration is only looked up for positive ids that fit in an Int.
                if (kind == ListingKind.Benefit && id in 1..Int.MAX_VALUE) {
                    loadBenefitPresentation(base) { CommerceRepository(getApplication()).configuration(id.toInt()) }
                } else {
                    base
                }
            }.fold(
                onSuccess = { UiState.Loaded(it) },
                onFailure = { UiState.Failed(it.userVisibleMessage("详情加载失败"), it.isOfflineFailure()) }
            )
            // A cancelled job does not publish its result, so a superseded load cannot overwrite
            // the state.
            if (isActive) _state.value = nextState
        }
    }
}
