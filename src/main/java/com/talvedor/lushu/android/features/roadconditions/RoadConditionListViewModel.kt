/*
 * Fetches the road-condition list and exposes it as a state flow of Loading, Loaded or Failed.
 * load() sets Loading, then a coroutine calls the API, maps the data and swaps in the result.
 */
package com.talvedor.lushu.android.features.roadconditions

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RoadConditionListViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<RoadConditionListState>(RoadConditionListState.Loading)
    val state: StateFlow<RoadConditionListState> = _state
    private var loaded = false

    fun load(force: Boolean = false) {
        // Skips repeat calls after a successful load unless force is true; a failure leaves loaded
        // false, so a plain retry fetches again.
        if (loaded && !force) return
        _state.value = RoadConditionListState.Loading
        viewModelScope.launch {
            _state.value = runCatching {
                val response = ApiClient.service(getApplication()).roadConditionList()
                // A non-success response is turned into an exception so it takes the same Failed
                // path as network errors.
                if (!response.isSuccess) error(response.displayMessage.toString())
                RoadConditionMapper.list(response.data)
            }.fold(
                onSuccess = {
                    loaded = true
                    RoadConditionListState.Loaded(it)
                },
                onFailure = {
                    RoadConditionListState.Failed(it.userVisibleMessage("路况加载失败"), it.isOfflineFailure())
                },
            )
        }
    }
}
