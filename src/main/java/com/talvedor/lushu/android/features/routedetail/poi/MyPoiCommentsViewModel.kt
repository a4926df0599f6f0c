/*
 * Loads paged comments for the signed-in session and publishes each step as a new immutable state
 * snapshot. load checks the in-flight flag and page bounds, then fetches page 1 or the next page
 * on viewModelScope and either replaces or appends the items.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyPoiCommentsViewModel(application: Application) : AndroidViewModel(application) {
    private val tokens = TokenStore.shared(application)
    /**
     * Captured once at construction; later reads are compared against it to spot a changed or
     * cleared session.
     */
    private val sessionToken = tokens.readToken()
    private val _state = MutableStateFlow(MyPoiCommentsState())
    val state: StateFlow<MyPoiCommentsState> = _state.asStateFlow()

    fun load(more: Boolean = false) {
        // Skips calls while a request runs, and paging past the end, e.g. more on page 3 of
        // totalPages 3.
        if (_state.value.loading || more && _state.value.page >= _state.value.totalPages) return
        val token = sessionToken ?: run { _state.value = MyPoiCommentsState(error = "请先登录"); return }
        if (tokens.readToken() != token) {
            _state.value = MyPoiCommentsState(error = "请重新登录")
            return
        }
        val nextPage = if (more) _state.value.page + 1 else 1
        _state.value = if (more) _state.value.copy(loading = true, error = null) else MyPoiCommentsState(loading = true)
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.myPoiComments(nextPage, auth = ExplicitAuthToken(token))
                if (!response.isSuccess) error("留言加载失败，请重试")
                MyPoiCommentMapper.map(response.data)
            }
            // Checked again after the request so results fetched under an old session are dropped
            // instead of shown.
            if (tokens.readToken() != token) {
                _state.value = MyPoiCommentsState(error = "请重新登录")
                return@launch
            }
            // Success builds a fresh state, which also resets loading to false; failure keeps the
            // current items.
            val updated = result.fold({ page ->
                MyPoiCommentsState(items = (if (more) _state.value.items else emptyList()) + page.items, page = page.page, totalPages = page.totalPages)
            }, { _state.value.copy(loading = false, error = "留言加载失败，请重试") })
            _state.value = updated
        }
    }
}
