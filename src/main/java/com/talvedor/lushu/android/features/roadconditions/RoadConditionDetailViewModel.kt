/*
 * Drives the road-condition detail screen through one StateFlow whose state every method replaces
 * by copy. load fetches and maps a detail, skipping repeat requests for the same id unless forced.
 * submitComment posts a comment through the mutation service and reports the outcome in message,
 * which consumeMessage clears once shown.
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RoadConditionDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(RoadConditionDetailState())
    val state: StateFlow<RoadConditionDetailState> = _state
    private var loadedId: String? = null

    fun load(id: String, force: Boolean = false) {
        // Skipped only when not forced, the id matches the last request and some item is already
        // present.
        if (!force && loadedId == id && _state.value.item != null) return
        loadedId = id
        // Keeps any old item while reloading; only the error is cleared.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                val response = ApiClient.service(getApplication()).roadConditionDetail(id)
                // Failed responses and null mappings both become exceptions, routed to onFailure
                // below.
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                RoadConditionMapper.detail(response.data) ?: throw IllegalStateException("路况详情数据为空")
            }.onSuccess {
                _state.value = _state.value.copy(loading = false, item = it)
            }.onFailure {
                // isOffline is recorded alongside a user-visible message that falls back to the
                // given text.
                _state.value = _state.value.copy(loading = false, error = it.userVisibleMessage("路况详情加载失败"), isOffline = it.isOfflineFailure())
            }
        }
    }

    /** 提交路况评论。 */
    fun submitComment(id: String, content: String) {
        val text = content.trim()
        // Whitespace-only input, e.g. "  ", trims to empty and only sets a validation message.
        if (text.isEmpty()) {
            _state.value = _state.value.copy(message = "请输入评论内容")
            return
        }
        // A second submit while one is in flight is ignored.
        if (_state.value.submitting) return
        _state.value = _state.value.copy(submitting = true, message = null)
        viewModelScope.launch {
            runCatching {
                val service = ApiClient.mutationService(getApplication())
                val response = service.discussRoadCondition(
                    buildJsonObject {
                        put("conditionId", id)
                        put("content", text)
                    }
                )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
            }.onSuccess {
                // Both outcomes reset submitting so another comment can be sent.
                _state.value = _state.value.copy(submitting = false, message = "感谢评价，审核通过后将展示")
            }.onFailure {
                _state.value = _state.value.copy(submitting = false, message = it.userVisibleMessage("提交失败，请重试"))
            }
        }
    }

    /** 消费一次性反馈提示。 */
    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }
}
