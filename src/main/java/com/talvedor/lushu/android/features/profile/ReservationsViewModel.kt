/*
 * Loads pages of reservations for the selected kind, cancels one reservation at a time, and
 * publishes every change as a new ReservationsState through a StateFlow. Each request takes a key
 * built from the generation counter, the kind and the stored token. When the coroutine finishes,
 * its result is applied only if ReservationRequestPolicy.isCurrent still accepts that key against
 * the present generation, kind and token. Loading and cancelling block each other through the
 * loading and cancellingId fields. A missing token resets the state to a login error without
 * calling the network.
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

class ReservationsViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(ReservationsState())
    val state: StateFlow<ReservationsState> = _state
    private val tokenStore = TokenStore.shared(application)

    // Bumped on every request; responses whose key no longer matches are dropped.
    private var requestGeneration = 0L

    /**
     * The pre-increment makes each new key's generation higher than every earlier one; the token
     * is read now and may be null.
     */
    private fun nextRequestKey(kind: ReservationKind) = ReservationRequestKey(++requestGeneration, kind, tokenStore.readToken())
    private fun isCurrent(key: ReservationRequestKey) = ReservationRequestPolicy.isCurrent(key, requestGeneration, _state.value.kind, tokenStore.readToken())

    fun loadFirstPage() { if (_state.value.currentPage == 0) loadPage(1) }

    /**
     * Skips paging while a load or cancel is pending, after an error, or once currentPage reaches
     * totalPages.
     */
    fun loadNextPage() {
        state.value.takeIf { !it.loading && it.error == null && it.cancellingId == null && it.canLoadMore }
            ?.let { loadPage(it.currentPage + 1) }
    }

    /**
     * Uses the recorded failed page if there is one; otherwise page 1 when nothing has loaded,
     * else the next page, e.g. currentPage 2 retries page 3.
     */
    fun retry() = loadPage(state.value.failedPage ?: if (state.value.currentPage == 0) 1 else state.value.currentPage + 1)

    fun selectKind(kind: ReservationKind) {
        if (_state.value.kind == kind) return
        requestGeneration += 1
        // The fresh state clears loading and cancellingId, so loadPage below is not blocked by a
        // request for the old kind.
        _state.value = ReservationsState(kind = kind)
        loadPage(1)
    }

    fun cancel(item: ReservationItem) {
        val visibleState = _state.value
        val target = ReservationRequestPolicy.resolveCancellable(visibleState.items, item, visibleState.kind) ?: return
        // Only one cancellation runs at a time; a second request while one is pending is ignored.
        if (visibleState.cancellingId != null) return
        val key = nextRequestKey(target.kind)
        val token = key.token ?: run {
            _state.value = ReservationsState(kind = visibleState.kind, error = "请先登录后查看预约")
            return
        }
        // Clearing loading is consistent here because the new key has already moved the generation
        // past any page load still running.
        _state.value = visibleState.copy(loading = false, cancellingId = target.applyId, error = null, message = null)
        viewModelScope.launch {
            if (!isCurrent(key)) return@launch
            runCatching { ReservationCommerceRepository(getApplication()).cancel(target.kind, target.applyId, token) }
                .onSuccess {
                    if (!isCurrent(key)) return@onSuccess
                    _state.value = _state.value.copy(cancellingId = null, message = "预约已取消")
                    // cancellingId is cleared first because loadPage refuses to run while it is
                    // set.
                    loadPage(1)
                }
                .onFailure {
                    if (!isCurrent(key)) return@onFailure
                    // A failure leaves items untouched and sets message rather than error, so
                    // paging stays allowed.
                    _state.value = _state.value.copy(cancellingId = null, message = it.userVisibleMessage("取消预约失败"))
                }
        }
    }

    fun consumeMessage() { _state.value = _state.value.copy(message = null) }

    private fun loadPage(page: Int) {
        val visibleState = _state.value
        if (visibleState.loading || visibleState.cancellingId != null) return
        val requestKey = nextRequestKey(visibleState.kind)
        val storedToken = requestKey.token ?: run {
            _state.value = ReservationsState(kind = visibleState.kind, error = "请先登录后查看预约")
            return
        }
        _state.value = visibleState.copy(loading = true, failedPage = null, error = null, isOffline = false)
        viewModelScope.launch {
            runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.reservationPage(requestKey.kind.wireValue, page, auth = ExplicitAuthToken(storedToken))
                // A non-success response is thrown, so it takes the failure path with its display
                // message.
                if (!response.isSuccess) error(response.displayMessage)
                AccountListMapper.reservations(response.data, page, requestKey.kind)
            }.onSuccess { pageResult ->
                if (!isCurrent(requestKey)) return@onSuccess
                // Page 1 replaces the list; later pages append and drop repeated applyIds, keeping
                // the first copy, e.g. [a,b] plus [b,c] gives [a,b,c].
                val merged = if (pageResult.currentPage <= 1) pageResult.items else (_state.value.items + pageResult.items).distinctBy { it.applyId }
                _state.value = _state.value.copy(
                    items = merged,
                    loading = false,
                    currentPage = pageResult.currentPage,
                    totalPages = pageResult.totalPages.coerceAtLeast(pageResult.currentPage),
                    failedPage = null,
                )
            }.onFailure {
                if (!isCurrent(requestKey)) return@onFailure
                // Records the page for retry; setting error also stops loadNextPage until a later
                // load succeeds.
                _state.value = _state.value.copy(
                    loading = false,
                    failedPage = page,
                    error = it.userVisibleMessage("预约记录加载失败"),
                    isOffline = it.isOfflineFailure(),
                )
            }
        }
    }
}
