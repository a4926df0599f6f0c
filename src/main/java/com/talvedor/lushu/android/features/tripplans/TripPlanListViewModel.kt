/*
 * Loads a trip plan list and deletes single plans, exposing the list, the id of the plan being
 * deleted and a one-shot message as state flows. Both load and delete first get a request from the
 * gate, which carries the token; a null request turns the state into a login-required failure.
 * Results are written only while the gate still reports that request as current, so a later begin
 * makes an older reply be dropped. While a delete is pending, load and further deletes return
 * without doing anything.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.NativeRoutePlanReadMapper
import com.talvedor.lushu.android.core.network.displayForNativeRead
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TripPlanListViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val tokenStore = TokenStore.shared(application)
    /**
     * Passing the reader as a function reference lets the gate fetch the token itself instead of
     * receiving a fixed value.
     */
    private val requests = TripPlanListRequestGate(tokenStore::readToken)

    /**
     * Starts as Loading, so observers see progress before the first load finishes.
     */
    private val _state = MutableStateFlow<TripPlanLoadState<List<TripPlanItem>>>(TripPlanLoadState.Loading)
    val state: StateFlow<TripPlanLoadState<List<TripPlanItem>>> = _state

    /**
     * Set to the plan id when a delete starts and cleared when its current result is handled;
     * while set it blocks load and further deletes.
     */
    private val _deletingPlanId = MutableStateFlow<Long?>(null)
    val deletingPlanId: StateFlow<Long?> = _deletingPlanId

    /**
     * Holds a one-shot message until consumeMessage resets it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * Returns the launched Job so callers can wait for or cancel the refresh.
     */
    fun load(): Job = viewModelScope.launch {
        if (_deletingPlanId.value != null) return@launch
        val request = requests.begin()
        if (request == null) {
            _state.value = TripPlanLoadState.Failed("请先登录后查看出行计划", needsLogin = true)
            return@launch
        }
        _state.value = TripPlanLoadState.Loading
        val result = runCatching {
            val response = ApiClient.service(getApplication()).tripPlanPage(auth = ExplicitAuthToken(request.token))
            // A non-null failure from the mapper is thrown so that it takes the same Failed path
            // as network errors.
            NativeRoutePlanReadMapper.failure(response)?.let { failure ->
                throw IllegalStateException(failure.displayForNativeRead())
            }
            TripPlanMapper.list(response.data)
        }
        // Drop results of a request that has been superseded meanwhile.
        if (!requests.isCurrent(request)) return@launch
        _state.value = result.fold(
            onSuccess = { TripPlanLoadState.Loaded(it) },
            onFailure = { TripPlanLoadState.Failed(it.userVisibleMessage("出行计划加载失败")) },
        )
    }

    /**
     * Acts only when no delete is pending, the list is loaded and contains planId; deleting id 7
     * from a list holding ids 3 and 5 returns at once.
     */
    fun delete(planId: Long) {
        if (_deletingPlanId.value != null) return
        val loaded = _state.value as? TripPlanLoadState.Loaded ?: return
        if (loaded.value.none { item -> item.id == planId }) return
        val request = requests.begin()
        if (request == null) {
            _state.value = TripPlanLoadState.Failed("请先登录后查看出行计划", needsLogin = true)
            return
        }
        // Set synchronously before launching, so a second call right after is rejected by the
        // first check.
        _deletingPlanId.value = planId
        viewModelScope.launch {
            // Skips the network call if another load or delete began before this coroutine ran.
            if (!requests.isCurrent(request)) return@launch
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication())
                    .deleteTripPlan(planId, ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
            }
            if (!requests.isCurrent(request)) return@launch
            // Clearing here unlocks the list on both outcomes; a failure only posts a message and
            // leaves the list unchanged.
            _deletingPlanId.value = null
            result.exceptionOrNull()?.let { error ->
                _message.value = error.userVisibleMessage("删除失败")
                return@launch
            }
            (_state.value as? TripPlanLoadState.Loaded)?.let { current ->
                _state.value = TripPlanLoadState.Loaded(current.value.filterNot { item -> item.id == planId })
            }
            // Reached only on success, after the deleted id was filtered out of a still-loaded
            // list locally rather than by reloading.
            _message.value = "计划已删除"
        }
    }

    /**
     * Resets the message to null so the same text is not shown again once observed.
     */
    fun consumeMessage() {
        _message.value = null
    }
}
