/*
 * Keeps two paged order lists and a pending-payment check, each exposed as a StateFlow. Callers
 * pick a product type, then trigger first-page, next-page, retry, filter or search loads. Each
 * load takes a token-carrying request from an AccountListRequestGate, fetches one page in
 * viewModelScope, and writes the result only if that request is still current for its gate. The
 * ordinary list uses state and requests, the WeChat app list uses appPayState and appPayRequests,
 * and the pending check uses pendingRequests plus a generation counter. While a close is running,
 * closingOrderId blocks paging, filtering and searching on both lists.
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
import com.talvedor.lushu.android.features.payment.WeChatPayOrderStatus
import com.talvedor.lushu.android.features.payment.WeChatPayRepository
import com.talvedor.lushu.android.features.payment.isWeChatAppOrder
import com.talvedor.lushu.android.features.payment.shouldClearPending
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OrdersViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Product type code whose orders are kept. Every fetched page and the pending verification are
     * filtered against it with orderInSection, read when the response arrives.
     */
    private var visibleProductType = "03"

    private val _state = MutableStateFlow(OrdersState())
    val state: StateFlow<OrdersState> = _state
    private val tokenStore = TokenStore.shared(application)
    /**
     * Shared by loadPage and closeOrder. Both check isCurrent on it before writing state, and a
     * null from begin() is treated as signed out.
     */
    private val requests = AccountListRequestGate(tokenStore::readToken)
    private val pendingRequests = AccountListRequestGate(tokenStore::readToken)
    /**
     * Bumped on each refreshPendingPayment so only the newest refresh may write pendingPayment.
     */
    private var pendingGeneration = 0L
    private val _appPayState = MutableStateFlow(AppPayOrdersState())
    internal val appPayState: StateFlow<AppPayOrdersState> = _appPayState
    private val appPayRequests = AccountListRequestGate(tokenStore::readToken)

    fun selectProductType(type: String) {
        // Any other code throws IllegalArgumentException before any state changes.
        require(type in setOf("03", "04"))
        if (visibleProductType == type) return
        visibleProductType = type
        // Both lists reset to currentPage 0 and nothing is reloaded here, so the caller's next
        // loadFirstPage or loadAppPayFirstPage fetches page 1 for the new type.
        _state.value = OrdersState()
        _appPayState.value = AppPayOrdersState()
    }

    fun updateAppPayKeyword(value: String) {
        // Only the typed text changes; the request uses appliedKeyword, which searchAppPay sets.
        _appPayState.value = _appPayState.value.copy(keyword = capAppPayKeywordInput(value))
    }

    fun selectAppPayFilter(filter: OrderFilter) {
        if (_state.value.closingOrderId != null) return
        if (_appPayState.value.filter == filter) return
        _appPayState.value =
            _appPayState.value.copy(
                filter = filter,
                items = emptyList(),
                currentPage = 0,
                totalPages = 1,
                failedPage = null,
            )
        // replaceInFlight lets this start even while an older page is still loading.
        loadAppPayPage(page = 1, replaceInFlight = true)
    }

    fun searchAppPay() {
        if (_state.value.closingOrderId != null) return
        _appPayState.value =
            _appPayState.value.copy(
                appliedKeyword = appPayKeywordParam(_appPayState.value.keyword).orEmpty(),
                items = emptyList(),
                currentPage = 0,
                totalPages = 1,
                failedPage = null,
            )
        loadAppPayPage(page = 1, replaceInFlight = true)
    }

    fun loadAppPayFirstPage() {
        // Loads only when nothing has been fetched yet, so repeated calls after page 1 are no-ops.
        if (_appPayState.value.currentPage == 0) loadAppPayPage(page = 1)
    }

    fun loadAppPayNextPage() {
        val current = _appPayState.value
        // An error stops automatic paging until retryAppPay is called.
        if (!current.loading && _state.value.closingOrderId == null && current.error == null && current.canLoadMore) {
            loadAppPayPage(page = current.currentPage + 1)
        }
    }

    fun retryAppPay() {
        // Retries the recorded failed page, otherwise the page after the last loaded one. For
        // example, no failedPage and currentPage 3 gives page 4, and currentPage 0 gives page 1.
        val failedPage =
            _appPayState.value.failedPage
                ?: if (_appPayState.value.currentPage == 0) 1 else _appPayState.value.currentPage + 1
        loadAppPayPage(page = failedPage)
    }

    private fun loadAppPayPage(
        page: Int,
        replaceInFlight: Boolean = false,
    ) {
        val current = _appPayState.value
        // Skips while a close runs or a load is active, unless the caller replaces the in-flight
        // load.
        if (_state.value.closingOrderId != null || (current.loading && !replaceInFlight)) return
        val request = appPayRequests.begin()
        if (request == null) {
            // Without a request the list is wiped to defaults, keeping only keyword, filter and an
            // error message.
            _appPayState.value = AppPayOrdersState(keyword = current.keyword, filter = current.filter, error = "请先登录后查看订单")
            return
        }
        // Keyword and status are taken before launching, so edits made during the request do not
        // change it.
        val keyword = appPayKeywordParam(current.appliedKeyword)
        val status = appPayStatusParam(current.filter)
        _appPayState.value = current.copy(loading = true, error = null, isOffline = false, failedPage = null)
        viewModelScope.launch {
            runCatching {
                val service = ApiClient.mutationService(getApplication())
                val response =
                    service.weChatAppOrderList(
                        appPayOrderListBody(page, 20, status, keyword),
                        ExplicitAuthToken(request.token),
                    )
                // A non-success response becomes an exception, so it goes through onFailure with
                // its display message.
                if (!response.isSuccess) error(response.displayMessage)
                AccountListMapper.appPayOrders(response.data, requestedPage = page)
                    .let { parsed ->
                        parsed.copy(items = parsed.items.filter { orderInSection(it.productType, visibleProductType) })
                    }
            }.onSuccess { parsed ->
                if (!appPayRequests.isCurrent(request)) return@onSuccess
                // appPayStateAfterPage merges the parsed page into the state current at arrival,
                // not the snapshot taken before the request.
                _appPayState.value = appPayStateAfterPage(_appPayState.value, parsed)
                // A page emptied by the product-type filter would leave nothing to scroll, so the
                // next page is fetched at once.
                if (_appPayState.value.items.isEmpty() && _appPayState.value.canLoadMore) loadAppPayNextPage()
            }.onFailure { error ->
                if (!appPayRequests.isCurrent(request)) return@onFailure
                // failedPage records this page so retryAppPay asks for the same one.
                _appPayState.value =
                    _appPayState.value.copy(
                        loading = false,
                        failedPage = page,
                        error = error.userVisibleMessage("订单加载失败"),
                        isOffline = error.isOfflineFailure(),
                    )
            }
        }
    }

    fun refreshPendingPayment() {
        // With no request the refresh is skipped and pendingLoading is left unchanged.
        val request = pendingRequests.begin() ?: return
        val refreshGeneration = ++pendingGeneration
        _state.value = _state.value.copy(pendingLoading = true)
        viewModelScope.launch {
            // Checked again after suspension to drop a refresh superseded by another begin() on
            // the gate.
            if (!pendingRequests.isCurrent(request)) return@launch
            val verification = WeChatPayRepository(getApplication()).recheckPending(request.token)
            // Both checks are needed: the gate catches newer requests, and the generation catches
            // a newer refresh on the same gate.
            if (!pendingRequests.isCurrent(request) || refreshGeneration != pendingGeneration) return@launch
            val current = _state.value
            val verificationInSection =
                verification?.takeIf { orderInSection(it.productType.orEmpty(), visibleProductType) }
            // A verification outside the visible section, or one that shouldClearPending, clears
            // pendingPayment to null.
            val nextPending = verificationInSection?.takeUnless { it.shouldClearPending() }
            _state.value = current.copy(pendingPayment = nextPending, pendingLoading = false)
        }
    }

    fun updateKeyword(value: String) {
        // Stored untrimmed; loadPage trims it when building the request.
        _state.value = _state.value.copy(keyword = value)
    }

    fun selectFilter(filter: OrderFilter) {
        if (_state.value.closingOrderId != null) return
        if (_state.value.filter == filter) return
        _state.value =
            _state.value.copy(
                filter = filter,
                items = emptyList(),
                currentPage = 0,
                totalPages = 1,
                failedPage = null,
            )
        loadPage(page = 1, replaceInFlight = true)
    }

    fun search() {
        if (_state.value.closingOrderId != null) return
        // Unlike searchAppPay there is no applied keyword: loadPage reads the current typed
        // keyword directly.
        _state.value =
            _state.value.copy(
                items = emptyList(),
                currentPage = 0,
                totalPages = 1,
                failedPage = null,
            )
        loadPage(page = 1, replaceInFlight = true)
    }

    fun loadFirstPage() {
        if (_state.value.currentPage == 0) loadPage(page = 1)
    }

    fun loadNextPage() {
        val current = _state.value
        // Paging halts on an error and while a close runs; retry is the way back.
        if (!current.loading && current.closingOrderId == null && current.error == null && current.canLoadMore) {
            loadPage(page = current.currentPage + 1)
        }
    }

    fun retry() {
        // Same page choice as retryAppPay: the failed page, else page 1 when empty, else the next
        // page.
        val failedPage =
            _state.value.failedPage
                ?: if (_state.value.currentPage == 0) 1 else _state.value.currentPage + 1
        loadPage(page = failedPage)
    }

    fun closeOrder(orderId: String) {
        if (_state.value.closingOrderId != null) return
        // Orders that fail isWeChatAppOrder get a message only, with no request made.
        if (!isWeChatAppOrder(orderId)) {
            _state.value = _state.value.copy(message = "只有在 App 内用微信下的待支付订单，才能在这里取消")
            return
        }
        val request = requests.begin()
        if (request == null) {
            // A missing request replaces the whole list state with an error, dropping loaded
            // items.
            _state.value = OrdersState(error = "请先登录后查看订单")
            return
        }
        // Setting closingOrderId blocks list loads until this close finishes, and loading is
        // cleared at the same time.
        _state.value = _state.value.copy(closingOrderId = orderId, message = null, loading = false)
        viewModelScope.launch {
            if (!requests.isCurrent(request)) return@launch
            val result = WeChatPayRepository(getApplication()).closeUnpaidOrder(orderId, request.token)
            // A close whose request is no longer current leaves closingOrderId as it was.
            if (!requests.isCurrent(request)) return@launch
            result
                .onSuccess { verification ->
                    _state.value =
                        _state.value.copy(
                            closingOrderId = null,
                            message =
                                when (verification.status) {
                                    // Only CLOSED and PAID get fixed messages; any other status
                                    // shows the verification's own message.
                                    WeChatPayOrderStatus.CLOSED -> "订单已取消"
                                    WeChatPayOrderStatus.PAID -> "订单已支付，无需取消"
                                    else -> verification.message
                                },
                        )
                    // closingOrderId is cleared above first, because loadPage and loadAppPayPage
                    // return early while it is set.
                    refreshPendingPayment()
                    // The ordinary list reloads from page 1 only when the order actually closed.
                    if (verification.status == WeChatPayOrderStatus.CLOSED) loadPage(page = 1)
                    refreshAppPayOrdersAfterClose()
                }.onFailure { error ->
                    _state.value =
                        _state.value.copy(
                            closingOrderId = null,
                            message = error.userVisibleMessage("这笔订单暂时不能取消，请刷新后再试"),
                        )
                    refreshPendingPayment()
                    refreshAppPayOrdersAfterClose()
                }
        }
    }

    private fun refreshAppPayOrdersAfterClose() {
        // The app list is reloaded only if it was already loaded or loading, so an untouched list
        // is not fetched early.
        if (_appPayState.value.currentPage > 0 || _appPayState.value.loading) {
            loadAppPayPage(page = 1, replaceInFlight = true)
        }
    }

    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }

    private fun loadPage(
        page: Int,
        replaceInFlight: Boolean = false,
    ) {
        val current = _state.value
        // Same guard as loadAppPayPage, but on this list's own loading flag.
        if (current.closingOrderId != null || (current.loading && !replaceInFlight)) return
        val request = requests.begin()
        if (request == null) {
            _state.value = OrdersState(keyword = current.keyword, filter = current.filter, error = "请先登录后查看订单")
            return
        }

        val keyword = current.keyword.trim()
        val filter = current.filter
        _state.value =
            current.copy(
                loading = true,
                error = null,
                isOffline = false,
                failedPage = null,
            )
        viewModelScope.launch {
            val result =
                runCatching {
                    val response =
                        ApiClient
                            .service(getApplication())
                            .orderList(
                                keyword = keyword,
                                page = page,
                                status = filter.wireStatus,
                                auth = ExplicitAuthToken(request.token),
                            )
                    if (!response.isSuccess) error(response.displayMessage)
                    AccountListMapper
                        .orders(
                            data = response.data,
                            requestedPage = page,
                        ).let { parsed ->
                            parsed.copy(items = parsed.items.filter { orderInSection(it.productType, visibleProductType) })
                        }
                }
            if (!requests.isCurrent(request)) return@launch
            result
                .onSuccess { parsed ->
                    val nextItems =
                        if (parsed.currentPage <= 1) {
                            parsed.items
                        } else {
                            (_state.value.items + parsed.items).distinctBy { it.orderId }
                        }
                    _state.value =
                        _state.value.copy(
                            loading = false,
                            items = nextItems,
                            currentPage = parsed.currentPage,
                            totalPages = parsed.totalPages.coerceAtLeast(parsed.currentPage),
                            failedPage = null,
                        )
                    // Same empty-page skip as the app list; loading is already false here, so
                    // loadNextPage's guard lets it run.
                    if (_state.value.items.isEmpty() && _state.value.canLoadMore) {
                        loadNextPage()
                    }
                }.onFailure { error ->
                    _state.value =
                        _state.value.copy(
                            loading = false,
                            error = error.userVisibleMessage("订单加载失败"),
                            isOffline = error.isOfflineFailure(),
                            failedPage = page,
                        )
                }
        }
    }
}
