/*
 * Loads the signed-in user's routes page by page and publishes each step as a MyRoutesState. All
 * public actions go through loadPage, which gets a token-bearing request from the gate, sets
 * loading, then fetches membership and the route page in a coroutine. After each network call the
 * request is checked again, so a superseded request writes nothing.
 */
package com.talvedor.lushu.android.features.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.isOfflineFailure
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MyRoutesViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(MyRoutesState())
    val state: StateFlow<MyRoutesState> = _state
    private val tokenStore = TokenStore.shared(application)
    /**
     * loadPage gets each request from this gate and checks against it that the request is still
     * current.
     */
    private val requests = AccountListRequestGate(tokenStore::readToken)

    fun updateKeyword(value: String) { _state.value = _state.value.copy(keyword = value) }

    fun search() {
        // Resets items and paging to page 0 and fixes the trimmed keyword as applied; the true
        // flag lets this load start even while another is loading.
        val s = _state.value.keyword.trim(); _state.value = _state.value.copy(items = emptyList(), totalItems = null, appliedKeyword = s, currentPage = 0, totalPages = 1); loadPage(1, true)
    }

    fun loadFirstPage() {
        if (_state.value.currentPage == 0) loadPage(1)
    }

    fun loadNextPage() {
        val value = _state.value
        // Skipped while loading, while an error is set, or once currentPage reaches totalPages.
        if (!value.loading && value.error == null && value.canLoadMore) loadPage(value.currentPage + 1)
    }

    /**
     * Uses failedPage when set; otherwise page 1 if nothing is loaded yet, else the next page,
     * e.g. currentPage 2 gives 3.
     */
    fun retry() = loadPage(_state.value.failedPage ?: if (_state.value.currentPage == 0) 1 else _state.value.currentPage + 1)

    private fun loadPage(page: Int, replaceInFlight: Boolean = false) {
        val value = _state.value
        if (value.loading && !replaceInFlight) return
        // Without a request, the state resets to defaults plus both keywords and a fixed error,
        // and nothing is fetched.
        val request = requests.begin() ?: run { _state.value = MyRoutesState(keyword = value.keyword, appliedKeyword = value.appliedKeyword, error = "请先登录后查看我的线路"); return }
        // Captured before launch so later keyword edits cannot change this request's query.
        val appliedKeyword = value.appliedKeyword
        _state.value = value.copy(loading = true)
        viewModelScope.launch {
            // A newer request or a token change makes this one stale; its results are dropped.
            if (!requests.isCurrent(request)) return@launch
            // Membership is fetched only for page one while still unknown; a failure leaves it
            // null and the route page still loads.
            if (page == 1 && _state.value.membership == null) {
                val membership = runCatching {
                    val response = ApiClient.service(getApplication()).userInfoDetail(ExplicitAuthToken(request.token))
                    if (!response.isSuccess) throw IllegalStateException(response.displayMessage.toString())
                    ProfileSummaryMapper.user(response.data).membership
                }.getOrNull()
                if (!requests.isCurrent(request)) return@launch
                if (membership != null) {
                    _state.value = _state.value.copy(membership = membership)
                }
            }
            val result = runCatching {
                val response = ApiClient.service(getApplication()).myGuides(appliedKeyword, page, auth = ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage.toString())
                AccountListMapper.myRoutes(response.data, page)
            }
            if (!requests.isCurrent(request)) return@launch
            _state.value = result.fold(
                onSuccess = { page -> myRoutesStateAfterPage(_state.value, page, appliedKeyword) },
                onFailure = { error -> _state.value.copy(loading = false, failedPage = page, error = error.userVisibleMessage("线路加载失败"), isOffline = error.isOfflineFailure()) }
            )
        }
    }
}
