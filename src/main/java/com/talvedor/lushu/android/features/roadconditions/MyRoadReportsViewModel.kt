/*
 * Loads the user's road reports from the API and exposes them as a StateFlow of
 * MyRoadReportsState. Each call to load() first sets Loading. It then fetches in viewModelScope
 * and replaces that with Loaded or Failed. A success is remembered, so later calls skip the fetch
 * unless force is true.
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

class MyRoadReportsViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<MyRoadReportsState>(MyRoadReportsState.Loading)
    val state: StateFlow<MyRoadReportsState> = _state

    /**
     * Set only after a successful fetch, so a failed load is tried again by the next plain load()
     * call.
     */
    private var loaded = false

    fun load(force: Boolean = false) {
        if (loaded && !force) return
        _state.value = MyRoadReportsState.Loading
        viewModelScope.launch {
            _state.value = runCatching {
                val service = ApiClient.service(getApplication())
                val resp = service.myRoadConditionList()
                // A non-success response is turned into an exception carrying its display message,
                // which sends it to the Failed branch.
                if (!resp.isSuccess) error(resp.displayMessage)
                RoadConditionMapper.myReports(resp.data)
            }.fold(
                onSuccess = {
                    loaded = true
                    MyRoadReportsState.Loaded(it)
                },
                onFailure = {
                    MyRoadReportsState.Failed(
                        it.userVisibleMessage("我的上报加载失败"),
                        it.isOfflineFailure(),
                    )
                },
            )
        }
    }
}
