/*
 * Drives the route-gifting screens with two independent UI states. The annual state loads a yearly
 * quota, lists eligible routes per category, creates a gift, and lists, shows and revokes gift
 * records. The claim state previews and claims a gift from a pasted claim token. Each public
 * action checks guards on its current state, asks the GiftRequestGate for a request that carries a
 * token, and raises a loading or busy flag. It then launches a coroutine that calls ApiClient and
 * maps the response through GiftMapper. Results are applied only while session.isCurrent(request)
 * holds, so answers that arrive after an account change are dropped.
 */
package com.talvedor.lushu.android.features.gifting

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The internal constructor takes the token reader as a plain function, so the gate can be built
 * without TokenStore; the public constructor below wires in TokenStore.shared.
 */
class GiftViewModel internal constructor(
    application: Application,
    readToken: () -> String?
) : AndroidViewModel(application) {

    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken
    )

    /**
     * Every networked action takes its request from this gate, and every launched coroutine checks
     * that request against it again before writing state.
     */
    private val session = GiftRequestGate(readToken)
    private val _annualState = MutableStateFlow(AnnualGiftUiState())
    val annualState: StateFlow<AnnualGiftUiState> = _annualState
    private val _claimState = MutableStateFlow(GiftClaimUiState())
    val claimState: StateFlow<GiftClaimUiState> = _claimState

    fun loadAnnual(force: Boolean = false) {
        val current = _annualState.value
        // Because && binds tighter than ||, force only overrides the cached-quota check; a load
        // that is already running always blocks a new one.
        if (current.isLoading || !force && current.quota != null) return
        // With no request, expiredAnnual replaces the whole annual state with one that holds only
        // the message, so routes, records and selections are lost too.
        val request = session.begin() ?: return expiredAnnual("请先登录后查看年度赠送额度")
        _annualState.value = current.copy(isLoading = true, error = null)
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.routeGiftQuota(ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                GiftMapper.quota(response.data) ?: error("年度赠送额度为空")
            }
            // The result is dropped when the gate no longer treats this request as current, for
            // example after resetAnnualForAccountChange invalidated it.
            if (!session.isCurrent(request)) return@launch
            // On success the current category is kept if it still has quota; otherwise the first
            // GiftCategory entry with quota is used, and failing that the current one. For
            // example, if the current category has 0 left and the second entry has 2, the second
            // is chosen. The selected route survives only if it belongs to that category, and
            // routes reload only when totalRemaining is above zero.
            result.fold(
                onSuccess = { quota ->
                    val category = _annualState.value.category.takeIf { quota.remaining(it) > 0 }
                        ?: GiftCategory.entries.firstOrNull { quota.remaining(it) > 0 }
                        ?: _annualState.value.category
                    val selected = _annualState.value.selectedRoute
                        ?.takeIf { it.category == category }
                    _annualState.value = _annualState.value.copy(
                        quota = quota,
                        category = category,
                        selectedRoute = selected,
                        isLoading = false,
                        error = null
                    )
                    if (quota.totalRemaining > 0) loadRoutes(category, force = true)
                },
                onFailure = {
                    _annualState.value = _annualState.value.copy(
                        isLoading = false,
                        error = it.userVisibleMessage("年度赠送额度加载失败")
                    )
                }
            )
        }
    }

    fun selectCategory(category: GiftCategory) {
        val quota = _annualState.value.quota
        // The category is refused only when a loaded quota shows exactly 0 for it; with no quota
        // loaded, any category is accepted.
        if (quota != null && quota.remaining(category) == 0) {
            _annualState.value = _annualState.value.copy(
                message = "${category.label}本年度额度已用完"
            )
            return
        }
        // Choosing the current category again while its routes are loaded does nothing; any other
        // choice clears the route selection and forces a reload.
        if (_annualState.value.category == category && _annualState.value.routes.isNotEmpty()) return
        _annualState.value = _annualState.value.copy(category = category, selectedRoute = null)
        loadRoutes(category, force = true)
    }

    /**
     * The default category is read when the call is made, not when the result comes back.
     */
    fun loadRoutes(category: GiftCategory = _annualState.value.category, force: Boolean = false) {
        val currentState = _annualState.value
        // Without force, a load for the same category is skipped if one is running or routes are
        // already present. Forced calls bypass both checks and may overlap, and the request id
        // check below settles which result wins.
        if (!force && currentState.isLoadingRoutes && currentState.category == category) return
        if (!force && currentState.category == category && currentState.routes.isNotEmpty()) return
        val request = session.begin() ?: return expiredAnnual("请先登录后查看可赠线路")
        // The pre-increment gives this call a new id; any later call, or an account reset, bumps
        // the counter so this call's result is ignored.
        val requestId = ++routesRequestId
        _annualState.value = currentState.copy(
            category = category,
            isLoadingRoutes = true,
            error = null
        )
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.routeGiftEligibleRoutes(
                    category = category.backendValue,
                    auth = ExplicitAuthToken(request.token)
                )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                // Only routes of the requested category are kept, even if the response contains
                // others.
                GiftMapper.eligibleRoutes(response.data).filter { it.category == category }
            }
            // Three conditions must all hold: the session is current, this is the latest routes
            // call, and the category is still selected. For example, loadRoutes(A) takes id 3, the
            // user then selects B and id becomes 4, so A's answer sees 3 != 4 and is discarded.
            if (!session.isCurrent(request) || requestId != routesRequestId ||
                _annualState.value.category != category) return@launch
            // On failure the route list and the selection are both cleared, so no route from a
            // failed load stays selectable.
            _annualState.value = result.fold(
                onSuccess = { routes ->
                    val selected = _annualState.value.selectedRoute
                        ?.takeIf { current -> routes.any { it.routeId == current.routeId } }
                    _annualState.value.copy(
                        routes = routes,
                        selectedRoute = selected,
                        isLoadingRoutes = false,
                        error = null
                    )
                },
                onFailure = {
                    _annualState.value.copy(
                        routes = emptyList(),
                        selectedRoute = null,
                        isLoadingRoutes = false,
                        error = it.userVisibleMessage("可赠线路加载失败")
                    )
                }
            )
        }
    }

    fun selectRoute(route: GiftEligibleRoute) {
        val state = _annualState.value
        // A route from a category other than the current one is refused. With a null quota,
        // remaining(...) == 0 evaluates to false, so any route of the current category is accepted
        // until a quota loads.
        val exhausted = route.category != state.category ||
            state.quota?.remaining(route.category) == 0
        if (exhausted) {
            _annualState.value = state.copy(message = "${route.category.label}当前没有可用赠送额度")
            return
        }
        _annualState.value = state.copy(selectedRoute = route, error = null)
    }

    fun clearSelectedRoute() {
        _annualState.value = _annualState.value.copy(selectedRoute = null)
    }

    fun createSelectedGift() {
        val startedState = _annualState.value
        // A created gift has to be cleared before another one can be started.
        if (startedState.createResult != null) return
        // The session is checked before the route and quota, so a missing login resets the annual
        // state even when no route is selected.
        val request = session.begin() ?: return expiredAnnual("请先登录后再赠送线路")
        val route = startedState.selectedRoute ?: run {
            _annualState.value = _annualState.value.copy(message = "请先选择要赠送的线路")
            return
        }
        val state = startedState
        val quota = state.quota
        // Unlike selectRoute, creation needs a loaded quota with more than zero left for the
        // route's category.
        if (quota == null || quota.remaining(route.category) <= 0) {
            _annualState.value = state.copy(
                message = "${route.category.label}当前没有可用赠送额度"
            )
            return
        }
        // Any busy action, including a detail load or a revoke, blocks creation.
        if (state.busyKey != null) return
        val requestKey = GiftIntentKey(request.token, route.routeId)
        // The id is created only for a new token and route pair and is removed only on success, so
        // every retry after a failure sends the same id.
        val requestId = pendingRequestIds.getOrPut(requestKey) { GiftPayload.newRequestId() }
        // The "create" busy key makes revoke and loadRecord return early until this call finishes.
        _annualState.value = state.copy(
            busyKey = "create",
            error = null,
            message = null
        )
        viewModelScope.launch {
            // The coroutine may start after an account change, so the session is checked again
            // before any network call.
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.createRouteGift(
                    body = GiftPayload.create(requestId, route.routeId),
                    auth = ExplicitAuthToken(request.token)
                )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                val created = GiftMapper.createResult(response.data) ?: error("赠送创建结果为空")
                // A Pending gift must come with a non-blank claim token; otherwise this counts as
                // a failure and the kept request id is reused on retry.
                check(created.status != GiftStatus.Pending || !created.claimToken.isNullOrBlank()) {
                    "赠送已创建但领取凭证未返回，请重试恢复"
                }
                check(GiftMutationPolicy.acceptsCreate(created)) {
                    "赠送状态还在确认中，请稍后重试"
                }
                created
            }
            if (!session.isCurrent(request)) return@launch
            // Success stores the result, raises the navigation flag that the UI lowers with
            // consumeCreateResultNavigation, and refreshes the quota and routes. isClaimedReplay
            // takes precedence over alreadyCreated when choosing the message.
            result.fold(
                onSuccess = { created ->
                    pendingRequestIds.remove(requestKey)
                    _annualState.value = _annualState.value.copy(
                        createResult = created,
                        createResultNavigationPending = true,
                        busyKey = null,
                        message = when {
                            created.isClaimedReplay -> "这次赠送已经领取，正在打开赠送记录"
                            created.alreadyCreated -> "赠送已恢复，请及时发送领取凭证"
                            else -> "领取凭证已生成"
                        }
                    )
                    refreshAfterMutation(request)
                },
                onFailure = {
                    _annualState.value = _annualState.value.copy(
                        busyKey = null,
                        error = it.userVisibleMessage("领取凭证生成失败，请重试")
                    )
                }
            )
        }
    }

    /**
     * Only this call lets createSelectedGift run again after a success, because that method
     * returns early while createResult is set.
     */
    fun clearCreateResult() {
        // Clears the created gift together with the route it was made for.
        _annualState.value = _annualState.value.copy(
            selectedRoute = null,
            createResult = null,
            createResultNavigationPending = false
        )
    }

    /**
     * Lowers only the navigation flag; the created gift stays in state.
     */
    fun consumeCreateResultNavigation() {
        _annualState.value = _annualState.value.copy(createResultNavigationPending = false)
    }

    fun loadRecords(force: Boolean = false) {
        val state = _annualState.value
        // force does not bypass the loading check, so a second records load cannot start while one
        // is running.
        if (state.isLoadingRecords || !force && state.records.isNotEmpty()) return
        val request = session.begin() ?: return expiredAnnual("请先登录后查看赠送记录")
        _annualState.value = state.copy(isLoadingRecords = true, error = null)
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                // The year comes from the quota captured at call time and is null when no quota
                // has loaded.
                val response = service.routeGifts(year = state.quota?.year, auth = ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                GiftMapper.records(response.data)
            }
            if (!session.isCurrent(request)) return@launch
            // Failure clears the records rather than keeping stale ones, so revoke can no longer
            // find a status for them in the list.
            result.fold(
                onSuccess = { records ->
                    _annualState.value = _annualState.value.copy(
                        records = records,
                        isLoadingRecords = false,
                        error = null
                    )
                },
                onFailure = {
                    _annualState.value = _annualState.value.copy(
                        records = emptyList(),
                        isLoadingRecords = false,
                        error = it.userVisibleMessage("赠送记录加载失败")
                    )
                }
            )
        }
    }

    fun loadRecord(giftId: String) {
        if (giftId.isBlank()) return
        // The session is checked before the busy key, so a missing login resets state even when
        // another action is busy.
        val request = session.begin() ?: return expiredAnnual("请先登录后查看赠送记录")
        // A new detail load may replace a running one; any other busy key blocks it.
        if (_annualState.value.busyKey != null && _annualState.value.busyKey != "detail") return
        val requestId = ++recordRequestId
        // The previous detail is cleared at once, so the old record is not shown while the new one
        // loads.
        _annualState.value = _annualState.value.copy(
            busyKey = "detail",
            selectedRecord = null,
            error = null
        )
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.routeGiftDetail(giftId, ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                GiftMapper.record(response.data) ?: error("赠送记录详情为空")
            }
            // Only the latest detail call writes state; an older one that finishes late is dropped
            // and leaves the busy key to the newer call.
            if (!session.isCurrent(request) || requestId != recordRequestId) return@launch
            _annualState.value = result.fold(
                onSuccess = {
                    _annualState.value.copy(
                        selectedRecord = it,
                        busyKey = null,
                        error = null
                    )
                },
                onFailure = {
                    _annualState.value.copy(
                        busyKey = null,
                        error = it.userVisibleMessage("赠送记录详情加载失败")
                    )
                }
            )
        }
    }

    fun revoke(giftId: String) {
        if (giftId.isBlank() || _annualState.value.busyKey != null) return
        val request = session.begin() ?: return expiredAnnual("请先登录后撤回赠送")
        val current = _annualState.value
        // The status is looked up first in the selected record, then in the record list, then in
        // the created gift, matching giftId each time. If none matches, status is null and the
        // revoke is refused.
        val status = current.selectedRecord
            ?.takeIf { it.giftId == giftId }
            ?.status
            ?: current.records.firstOrNull { it.giftId == giftId }?.status
            ?: current.createResult?.takeIf { it.giftId == giftId }?.status
        if (status != GiftStatus.Pending) {
            _annualState.value = current.copy(message = "只有待领取的赠送可以撤回")
            return
        }
        _annualState.value = current.copy(
            busyKey = "revoke:$giftId",
            error = null,
            message = null
        )
        viewModelScope.launch {
            // The session is checked again because the coroutine can start after an account
            // change.
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val service = ApiClient.mutationService(getApplication())
                val response = service.revokeRouteGift(giftId, ExplicitAuthToken(request.token))
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                val record = GiftMapper.record(response.data) ?: error("撤回成功但状态为空")
                // GiftMutationPolicy.acceptsRevokeResponse must accept the returned record, or the
                // attempt fails with its status shown in the error.
                check(GiftMutationPolicy.acceptsRevokeResponse(record)) {
                    "撤回结果尚未确认，当前状态：${record.status.label}"
                }
                record
            }
            if (!session.isCurrent(request)) return@launch
            result.fold(
                onSuccess = { record ->
                    val beforeRetry = _annualState.value
                    val revokedCreateResult = GiftMutationPolicy.confirmsRevocation(record)
                    val updatedRecords = beforeRetry.records.map {
                        if (it.giftId == record.giftId) record else it
                    }
                    val updatedCreateResult = beforeRetry.createResult
                        ?.takeIf { it.giftId == record.giftId }
                        ?.copy(status = record.status, claimToken = null)
                        ?: beforeRetry.createResult
                    val message = when (record.status) {
                        GiftStatus.Revoked -> "赠送已撤回，额度已释放"
                        GiftStatus.Claimed -> "赠送已被领取，不能撤回"
                        GiftStatus.Expired -> "赠送已失效，不能撤回"
                        else -> null
                    }
                    _annualState.value = beforeRetry.copy(
                        records = updatedRecords,
                        selectedRecord = record,
                        createResult = updatedCreateResult,
                        busyKey = null,
                        message = message
                    )
                    if (revokedCreateResult || record.status != GiftStatus.Pending) {
                        refreshAfterMutation(request)
                    }
                },
                onFailure = {
                    _annualState.value = _annualState.value.copy(
                        busyKey = null,
                        error = it.userVisibleMessage("撤回失败，请稍后重试")
                    )
                }
            )
        }
    }

    fun updateClaimToken(value: String) {
        // Input is ignored while a preview or claim is running. Otherwise the whole claim state is
        // replaced, which drops any preview, result, error and alreadyOwned flag.
        if (_claimState.value.isPreviewing || _claimState.value.isClaiming) return
        _claimState.value = GiftClaimUiState(claimToken = extractClaimToken(value))
    }

    fun previewClaim() {
        val token = _claimState.value.claimToken.trim()
        if (token.isEmpty()) {
            _claimState.value = _claimState.value.copy(error = "请输入或粘贴领取凭证")
            return
        }
        if (_claimState.value.isPreviewing) return
        // Unlike the other actions, a missing request here returns silently and leaves all state
        // as it is.
        val request = session.begin(false) ?: return
        _claimState.value = _claimState.value.copy(
            preview = null,
            result = null,
            isPreviewing = true,
            error = null
        )
        viewModelScope.launch {
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.previewRouteGiftClaim(
                    body = GiftPayload.claim(token),
                    auth = ExplicitAuthToken(request.token)
                )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                GiftMapper.claimPreview(response.data) ?: error("领取预览为空")
            }
            // The answer is dropped if the token in state no longer equals the one that was sent;
            // isPreviewing then stays as the newer state has it.
            if (!session.isCurrent(request) || _claimState.value.claimToken.trim() != token) return@launch
            _claimState.value = result.fold(
                onSuccess = {
                    _claimState.value.copy(
                        preview = it,
                        isPreviewing = false,
                        error = null
                    )
                },
                onFailure = {
                    _claimState.value.copy(
                        preview = null,
                        isPreviewing = false,
                        error = it.userVisibleMessage("领取凭证无效或已失效")
                    )
                }
            )
        }
    }

    fun claim() {
        val state = _claimState.value
        val token = state.claimToken.trim()
        val preview = state.preview
        // A claim needs a preview that is explicitly claimable; a null preview is refused.
        if (preview?.claimable != true || token.isEmpty() || state.isClaiming) return
        // Without a request the preview is cleared, so the user must preview again after logging
        // in.
        val request = session.begin()
        if (request == null) {
            _claimState.value = state.copy(
                preview = null,
                error = "请先登录后重新确认领取内容"
            )
            return
        }
        _claimState.value = state.copy(
            isClaiming = true,
            result = null,
            error = null,
            alreadyOwned = false
        )
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val service = ApiClient.mutationService(getApplication())
                val response = service.claimRouteGift(
                    body = GiftPayload.claim(token),
                    auth = ExplicitAuthToken(request.token)
                )
                // dataOrThrow replaces the isSuccess check used elsewhere, so a failed response
                // reaches onFailure through its exception.
                GiftMapper.claimResult(response.dataOrThrow()) ?: error("领取成功但权益结果为空")
            }
            if (!session.isCurrent(request) || _claimState.value.claimToken.trim() != token) return@launch
            _claimState.value = result.fold(
                onSuccess = {
                    if (it.isConfirmed() && !it.alreadyClaimed) {
                        GiftArrivalNoticeStore.add(
                            getApplication(),
                            it.routeId,
                            it.routeTitle
                        )
                    }
                    GiftClaimUiState(
                        claimToken = "",
                        preview = null,
                        result = it,
                        resultNavigationPending = true,
                        isClaiming = false
                    )
                },
                onFailure = {
                    val alreadyOwned = isAlreadyOwnedFailure(it)
                    _claimState.value.copy(
                        result = null,
                        isClaiming = false,
                        error = when {
                            // An already-owned failure raises its own flag and shows no error
                            // text.
                            alreadyOwned -> null
                            else -> it.userVisibleMessage("领取失败，请稍后重试")
                        },
                        alreadyOwned = alreadyOwned
                    )
                }
            )
        }
    }

    /**
     * Resets the claim state completely, including the token.
     */
    fun clearClaim() {
        _claimState.value = GiftClaimUiState()
    }

    /**
     * Drops the claim result as well as lowering its navigation flag.
     */
    fun consumeClaimResult() {
        _claimState.value = _claimState.value.copy(result = null, resultNavigationPending = false)
    }

    fun consumeClaimResultNavigation() {
        _claimState.value = _claimState.value.copy(resultNavigationPending = false)
    }

    /**
     * Clears only the annual message; the claim state has no message of its own here.
     */
    fun consumeMessage() {
        _annualState.value = _annualState.value.copy(message = null)
    }

    /**
     * Clears the errors of both states at once.
     */
    fun clearError() {
        _annualState.value = _annualState.value.copy(error = null)
        _claimState.value = _claimState.value.copy(error = null)
    }

    /**
     * The first call only binds. A different identity first resets everything and then binds
     * again, and the same identity does nothing.
     */
    fun bindSession(identity: Long) {
        val previous = _boundSessionIdentity.value
        when {
            previous == null -> {
                session.bindCurrentSession()
                _boundSessionIdentity.value = identity
            }
            previous != identity -> {
                // The reset invalidates the old gate state before the new session is bound, so
                // requests from the previous account cannot pass isCurrent.
                resetAnnualForAccountChange()
                session.bindCurrentSession()
                _boundSessionIdentity.value = identity
            }
        }
    }

    private fun resetAnnualForAccountChange() {
        // Keeps the entered claim token; all other gift state belongs to the previous account.
        session.invalidate()
        // This cancels every running coroutine of this view model. The counter bumps below also
        // make any result racing the cancel fail its request id check.
        viewModelScope.coroutineContext.cancelChildren()
        routesRequestId += 1
        recordRequestId += 1
        _annualState.value = AnnualGiftUiState()
        // pendingRequestIds is left as it is; its keys include the token, so a new account's token
        // produces different keys.
        _claimState.value = GiftClaimUiState(
            claimToken = _claimState.value.claimToken
        )
    }

    /**
     * Refreshes the quota and then the routes one after the other, without loading flags. Each
     * failed call yields null, and the old value is kept for it.
     */
    private fun refreshAfterMutation(request: GiftRequest) {
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val service = ApiClient.service(getApplication())
            val quota = runCatching {
                service.routeGiftQuota(ExplicitAuthToken(request.token)).takeIf { it.isSuccess }?.data
                    ?.let(GiftMapper::quota)
            }.getOrNull()
            if (!session.isCurrent(request)) return@launch
            val category = _annualState.value.category
            val routes = runCatching {
                service.routeGiftEligibleRoutes(category.backendValue, ExplicitAuthToken(request.token))
                    .takeIf { it.isSuccess }?.data?.let(GiftMapper::eligibleRoutes)
            }.getOrNull()
            // Route results are applied only while the category captured before the call is still
            // selected.
            if (!session.isCurrent(request) || _annualState.value.category != category) return@launch
            _annualState.value = _annualState.value.copy(
                quota = quota ?: _annualState.value.quota,
                routes = routes?.filter { it.category == _annualState.value.category }
                    ?: _annualState.value.routes
            )
        }
    }

    /**
     * This replaces the whole annual state, not just its error; the claim state is untouched.
     */
    private fun expiredAnnual(message: String) {
        _annualState.value = AnnualGiftUiState(error = message)
    }

    /**
     * Clears the stored request ids and resets both states when the view model is destroyed.
     */
    override fun onCleared() {
        pendingRequestIds.clear()
        _annualState.value = AnnualGiftUiState()
        _claimState.value = GiftClaimUiState()
        super.onCleared()
    }

    /**
     * Counters that tag the latest routes and detail calls; resetAnnualForAccountChange bumps both
     * so pending answers become stale.
     */
    private var routesRequestId = 0L
    private var recordRequestId = 0L
    /**
     * Holds the identity last passed to bindSession; it is null until the first call.
     */
    private val _boundSessionIdentity = MutableStateFlow<Long?>(null)
    val boundSessionIdentity: StateFlow<Long?> = _boundSessionIdentity

    // Request id reused for retries of the same token and route until creation succeeds.
    private val pendingRequestIds = mutableMapOf<GiftIntentKey, String>()
}
