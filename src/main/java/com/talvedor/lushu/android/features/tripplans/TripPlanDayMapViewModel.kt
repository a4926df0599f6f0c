/*
 * Backs a trip plan's daily map screen. It loads one day's route payload and the plan detail, then
 * runs edits against the server: route recalculation, stop reordering, marking stops as backup,
 * moving stops between days, inserting and deleting days, and adding candidate points. Each
 * operation first asks the session gate for a request carrying the current token, and rechecks it
 * after every await, so results from a changed account are dropped or replaced. State is held in
 * two StateFlows, one for the map and one for the candidate sheet, plus a one-shot day-navigation
 * flow. Successful edits mostly end by calling load again, so the screen shows the server copy.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * readToken only feeds the session gate, so a caller can supply tokens without going through the
 * shared store.
 */
class TripPlanDayMapViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Wires the gate to the app's shared TokenStore; this is the form used when the ViewModel is
     * created with only an Application.
     */
    constructor(application: Application) : this(application, TokenStore.shared(application)::readToken)

    /**
     * Immutable snapshot of the map screen, replaced on every change. A fresh UiState() clears
     * every flag and message at once, which the account-changed paths and load's completion rely
     * on.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val isGenerating: Boolean = false,
        val isSavingOrder: Boolean = false,
        val busyStopId: String? = null,
        val routeFailure: TripPlanRouteFailure? = null,
        val payload: TripPlanPolyline.DayMapPayload? = null,
        val plan: TripPlanItem? = null,
        val isMutatingDay: Boolean = false,
        val deleteConfirmation: TripPlanDeleteConfirmation? = null,
        val errorText: String? = null,
        val actionMessage: String? = null,
        val dayMessage: String? = null,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState
    private val _candidateState = MutableStateFlow(TripPlanCandidateUiState())
    val candidateState: StateFlow<TripPlanCandidateUiState> = _candidateState
    /**
     * As used here, begin yields a request holding a token, or null when nothing may start.
     * isCurrent is asked after each suspension to decide whether that request's result may still
     * be applied.
     */
    private val session = TripPlanCreationSessionGate(readToken)
    /**
     * Id of the day the screen should switch to after an insert or delete. The UI must call
     * consumeDayNavigation, or the same id stays pending.
     */
    private val _dayNavigation = MutableStateFlow<Long?>(null)
    val dayNavigation: StateFlow<Long?> = _dayNavigation
    /**
     * Raised by each load; a load applies its result only if no later load started meanwhile.
     */
    private var loadGeneration = 0L
    /**
     * The pending debounced order save; the next queueOrderSave cancels it, so only the last order
     * in a burst is written.
     */
    private var orderSaveJob: Job? = null
    /**
     * True while addCandidate's create request runs; every candidate-sheet action returns early
     * while it is set.
     */
    private var candidateAddInFlight = false
    /**
     * Bumped by each candidate fetch and by closing or emptying the sheet. A fetch applies its
     * reply only while its id still equals this, so a slow older search can't overwrite a newer
     * one.
     */
    private var candidateRequestId = 0L

    /**
     * Fetches the day map, then the plan detail with the same token. The detail is optional: its
     * failure leaves plan null and only blocks day edits with a notice. A day-map failure turns
     * the whole state into an error.
     */
    fun load(planId: Long, dayId: Long, actionMessage: String? = null) {
        // A load requested while another runs is dropped, not queued; the running load supplies
        // the data instead.
        if (_uiState.value.isLoading) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = TripPlanCopy.accountChangedReopen("每日地图"))
            return
        }
        val generation = ++loadGeneration
        // If a payload is already shown, it stays visible during the reload and only the loading
        // flags change; otherwise state starts clean. A non-null actionMessage replaces the
        // current one, and null keeps it.
        val retainedPayload = _uiState.value.payload != null
        _uiState.value = if (retainedPayload) {
            _uiState.value.copy(
                isLoading = true,
                isGenerating = false,
                actionMessage = actionMessage ?: _uiState.value.actionMessage,
            )
        } else {
            UiState(isLoading = true, actionMessage = actionMessage)
        }
        // The token is captured before launching, so the whole load uses the account that started
        // it.
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.tripPlanDayMap(planId, dayId, token)
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                val payload = TripPlanPolyline.parseDayMap(response.data)
                // The detail fetch has its own runCatching, so its failure becomes a null plan
                // instead of failing the day map.
                val plan = runCatching {
                    val planResponse = service.tripPlanDetail(planId, token)
                    if (!planResponse.isSuccess) throw IllegalStateException(planResponse.displayMessage)
                    TripPlanMapper.detail(planResponse.data)
                }.getOrNull()
                Pair(payload, plan)
            }
            // Two separate staleness checks: the account may have changed, or a newer load may
            // have started. Either one discards this result.
            if (!session.isCurrent(request) || generation != loadGeneration) return@launch
            // Success rebuilds UiState from scratch, which clears flags left by the mutation that
            // triggered this reload. For example, busyStopId from setStopBackup stays set until
            // this point.
            _uiState.value = result.fold(
                onSuccess = { (payload, plan) ->
                    UiState(
                        payload = payload,
                        plan = plan,
                        actionMessage = actionMessage ?: if (plan == null) {
                            "计划信息没加载出来，暂时不能增减天数"
                        } else null,
                    )
                },
                onFailure = {
                    UiState(
                        errorText = it.userVisibleMessage("网络不太顺畅，请重试"),
                        actionMessage = actionMessage,
                    )
                },
            )
        }
    }

    /**
     * Asks the server to rebuild the day's route in the given stop order. Success triggers a
     * reload; a failure is kept in routeFailure until dismissRouteFailure.
     */
    fun recalculate(planId: Long, dayId: Long, stops: List<TripPlanPolyline.Stop>) {
        // Needs a loaded payload and ignores repeat taps while a recalculation is running.
        if (_uiState.value.payload == null || _uiState.value.isGenerating) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        // validateRoute returns a message for a route it rejects, or null. A rejected route shows
        // that message and sends nothing.
        TripPlanWorkbenchPolicy.validateRoute(stops)?.let { message ->
            _uiState.value = _uiState.value.copy(
                actionMessage = message,
            )
            return
        }
        val stopIds = TripPlanWorkbenchPolicy.routeStopIds(stops)
        _uiState.value = _uiState.value.copy(
            isGenerating = true,
            actionMessage = null,
            routeFailure = null,
        )
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                // The ordered ids go out as a JSON array, with the remaining flags fixed for every
                // call.
                val body = buildJsonObject {
                    put("orderedStopIds", buildJsonArray { stopIds.forEach { add(JsonPrimitive(it)) } })
                    put("includeBackup", false)
                    put("strategy", 10)
                    put("force", true)
                }
                val response = ApiClient.mutationService(getApplication())
                    .tripPlanRecalculateDay(planId, dayId, body, token)
                // A response can succeed as a call but still report a route status of failed or
                // error. The status is lowercased, so "FAILED" also matches. Both that case and a
                // non-success response are mapped to a TripPlanRouteFailure; null means the route
                // was built.
                val status = TripPlanRouteFailureMapper.routeStatus(response.data)?.lowercase()
                if (!response.isSuccess || status == "failed" || status == "error") {
                    TripPlanRouteFailureMapper.map(response.data, response.displayMessage)
                } else {
                    null
                }
            }
            // Unlike load, an account change here still clears isGenerating and shows the
            // account-changed message, so the spinner doesn't stay on.
            if (!session.isCurrent(request)) {
                _uiState.value = _uiState.value.copy(isGenerating = false, actionMessage = TripPlanCopy.ACCOUNT_CHANGED_ACTION)
                return@launch
            }
            // Exceptions from the request become a failure with a fallback message. A normal
            // result passes through as the mapped failure or null.
            val failure = result.fold(
                onSuccess = { it },
                onFailure = { TripPlanRouteFailure(it.userVisibleMessage("路线生成失败")) },
            )
            if (failure == null) {
                _uiState.value = _uiState.value.copy(
                    isGenerating = false,
                    actionMessage = "路线已生成，正在刷新",
                )
                // The refresh notice shows only while this reload runs. load is passed no message,
                // so its success rebuilds state with actionMessage null, or with the plan-missing
                // notice.
                load(planId, dayId)
            } else {
                _uiState.value = _uiState.value.copy(
                    isGenerating = false,
                    actionMessage = null,
                    routeFailure = failure,
                )
            }
        }
    }

    fun dismissRouteFailure() {
        _uiState.value = _uiState.value.copy(routeFailure = null)
    }

    /**
     * Adds a day at insertIndex through TripPlanDayMutationContract, which returns a typed
     * outcome. Only Inserted moves the screen to the new day.
     */
    fun insertDay(planId: Long, insertIndex: Int) {
        // Day edits need the plan detail from load; with plan null this does nothing.
        val plan = _uiState.value.plan ?: return
        if (_uiState.value.isMutatingDay) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        // Plans without atomic day mutation get a notice and no request.
        if (!plan.supportsAtomicDayMutation) {
            _uiState.value = _uiState.value.copy(
                dayMessage = "暂时不能增减天数，请稍后再试",
            )
            return
        }
        _uiState.value = _uiState.value.copy(
            isMutatingDay = true,
            dayMessage = null,
        )
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val outcome = runCatching {
                // The plan snapshot from the start of the call is sent. If the server's plan
                // changed since then, the result comes back as RevisionConflict carrying the newer
                // plan.
                TripPlanDayMutationContract.insert(
                    ApiClient.mutationService(getApplication()),
                    plan,
                    insertIndex,
                    token,
                )
            }
            if (!session.isCurrent(request)) return@launch
            outcome.fold(
                onSuccess = { result ->
                    when (result) {
                        is TripPlanDayInsertOutcome.Inserted -> {
                            _uiState.value = _uiState.value.copy(
                                plan = result.plan,
                                isMutatingDay = false,
                                dayMessage = "已加一天",
                            )
                            // The new day's id is worked out by comparing the old and new plans at
                            // insertIndex.
                            _dayNavigation.value =
                                TripPlanDayMutationContract.insertedDayId(plan, result.plan, insertIndex)
                        }
                        is TripPlanDayInsertOutcome.RevisionConflict -> {
                            // Adopts the server's current plan so the user can pick an insert
                            // position against fresh data.
                            _uiState.value = _uiState.value.copy(
                                plan = result.plan,
                                isMutatingDay = false,
                                dayMessage = "计划已变化，请重新选择插入位置",
                            )
                        }
                        TripPlanDayInsertOutcome.DayLimitReached -> {
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                dayMessage = "天数已达上限",
                            )
                        }
                        TripPlanDayInsertOutcome.TemporarilyUnavailable -> {
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                dayMessage = "暂时不能增减天数，请稍后再试",
                            )
                        }
                        is TripPlanDayInsertOutcome.Failed -> {
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                dayMessage = result.message,
                            )
                        }
                    }
                },
                onFailure = {
                    _uiState.value = _uiState.value.copy(
                        isMutatingDay = false,
                        dayMessage = it.userVisibleMessage("加一天没成功"),
                    )
                },
            )
        }
    }

    /**
     * The first attempt sends confirmed = false, so the server may reply NeedsConfirmation. The
     * dialog then calls confirmDeleteDay to repeat with confirmed = true.
     */
    fun requestDeleteDay(planId: Long, dayId: Long) = deleteDay(planId, dayId, confirmed = false)

    fun confirmDeleteDay(planId: Long, dayId: Long) = deleteDay(planId, dayId, confirmed = true)

    fun dismissDeleteConfirmation() {
        _uiState.value = _uiState.value.copy(deleteConfirmation = null)
    }

    /**
     * Guards run in order. A missing plan or an unknown dayId returns silently, and a running day
     * edit blocks. Next comes the session, then the local rules: keep at least one day, and
     * require server support.
     */
    private fun deleteDay(planId: Long, dayId: Long, confirmed: Boolean) {
        val plan = _uiState.value.plan ?: return
        val day = plan.days.firstOrNull { it.id == dayId } ?: return
        if (_uiState.value.isMutatingDay) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        if (plan.days.size <= 1) {
            _uiState.value = _uiState.value.copy(dayMessage = "计划至少保留一天")
            return
        }
        if (!plan.supportsAtomicDayMutation) {
            _uiState.value = _uiState.value.copy(dayMessage = "暂时不能增减天数，请稍后再试")
            return
        }
        // Remembers where the deleted day sat, to choose which day to show afterwards.
        val previousIndex = plan.days.indexOfFirst { it.id == dayId }.coerceAtLeast(0)
        _uiState.value = _uiState.value.copy(
            isMutatingDay = true,
            deleteConfirmation = null,
            dayMessage = null,
        )
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val outcome = runCatching {
                TripPlanDayMutationContract.delete(
                    ApiClient.mutationService(getApplication()),
                    plan,
                    day,
                    confirmed,
                    token,
                )
            }
            if (!session.isCurrent(request)) return@launch
            outcome.fold(
                onSuccess = { result ->
                    when (result) {
                        is TripPlanDayDeleteOutcome.Deleted -> {
                            _uiState.value = _uiState.value.copy(
                                plan = result.plan,
                                isMutatingDay = false,
                                deleteConfirmation = null,
                                dayMessage = "已删除这一天",
                            )
                            // Selects the day before the deleted one. Deleting index 2 of
                            // [A,B,C,D] leaves [A,B,D] and selects index 1, which is B. Deleting
                            // index 0 coerces −1 to 0 and selects the new first day. An empty day
                            // list yields null.
                            _dayNavigation.value = result.plan.days
                                .getOrNull((previousIndex - 1).coerceAtLeast(0))
                                ?.id
                                ?: result.plan.days.firstOrNull()?.id
                        }
                        is TripPlanDayDeleteOutcome.NeedsConfirmation -> {
                            // Only opens the confirmation dialog; the plan is unchanged until a
                            // confirmed retry.
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                deleteConfirmation = result.confirmation,
                            )
                        }
                        is TripPlanDayDeleteOutcome.RevisionConflict -> {
                            _uiState.value = _uiState.value.copy(
                                plan = result.plan,
                                isMutatingDay = false,
                                dayMessage = "计划已变化，请重新确认",
                            )
                        }
                        // The server-side form of the one-day rule that is already checked locally
                        // before sending.
                        TripPlanDayDeleteOutcome.LastDay -> {
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                dayMessage = "计划至少保留一天",
                            )
                        }
                        is TripPlanDayDeleteOutcome.Failed -> {
                            _uiState.value = _uiState.value.copy(
                                isMutatingDay = false,
                                dayMessage = result.message,
                            )
                        }
                    }
                },
                onFailure = {
                    _uiState.value = _uiState.value.copy(
                        isMutatingDay = false,
                        dayMessage = it.userVisibleMessage("删除这一天没成功"),
                    )
                },
            )
        }
    }

    fun consumeDayNavigation() {
        _dayNavigation.value = null
    }

    fun consumeDayMessage() {
        _uiState.value = _uiState.value.copy(dayMessage = null)
    }

    /**
     * Debounces reorder saves by 350 ms. Each call cancels the pending job and shows the saving
     * state at once, so only the last call in a quick burst writes the order.
     */
    fun queueOrderSave(
        planId: Long,
        dayId: Long,
        stops: List<TripPlanPolyline.Stop>,
    ) {
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        orderSaveJob?.cancel()
        _uiState.value = _uiState.value.copy(
            isSavingOrder = true,
            actionMessage = "顺序已调整，里程需要重新生成",
        )
        orderSaveJob = viewModelScope.launch {
            // delay is a cancellation point, so a superseded job stops here before sending
            // anything.
            delay(350)
            if (!session.isCurrent(request)) return@launch
            // Uses try/catch rather than runCatching so cancellation is rethrown instead of
            // becoming a failure. A cancelled save therefore never writes state that the newer job
            // owns.
            val outcome = try {
                saveStopOrder(planId, dayId, stops, request)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure<Unit>(e)
            }
            if (!session.isCurrent(request)) return@launch
            outcome.fold(
                onSuccess = {
                    _uiState.value = _uiState.value.copy(
                        isSavingOrder = false,
                        actionMessage = "顺序已保存，需重新生成路线",
                    )
                },
                onFailure = {
                    _uiState.value = _uiState.value.copy(
                        isSavingOrder = false,
                        actionMessage = it.userVisibleMessage("顺序保存失败，请重试"),
                    )
                },
            )
        }
    }

    /**
     * Marks one stop as backup by sending its title, navigation flag and sortOrder along with the
     * backup status. busyStopId blocks other stop edits until the follow-up reload or the failure
     * path clears it.
     */
    fun setStopBackup(
        planId: Long,
        dayId: Long,
        stop: TripPlanPolyline.Stop,
        sortOrder: Int,
    ) {
        if (_uiState.value.busyStopId != null) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        _uiState.value = _uiState.value.copy(
            busyStopId = stop.id,
            actionMessage = null,
        )
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val outcome = runCatching {
                val body = buildJsonObject {
                    put("title", stop.title)
                    put("stopStatus", "backup")
                    // The navigation flag is sent as 1 or 0, not as a boolean.
                    put("navigationEnabled", if (stop.navigationEnabled) 1 else 0)
                    put("sortOrder", sortOrder)
                }
                val response = ApiClient.mutationService(getApplication())
                    .updateTripPlanStop(planId, dayId, stop.id, body, token)
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
            }
            if (!session.isCurrent(request)) return@launch
            outcome.onSuccess {
                // busyStopId is not cleared here; the fresh state built by load's success clears
                // it.
                load(planId, dayId)
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    busyStopId = null,
                    actionMessage = it.userVisibleMessage("点位状态保存失败"),
                )
            }
        }
    }

    /**
     * Moves a stop to the end of another day, then reloads the day currently shown.
     */
    fun moveStopToDay(
        planId: Long,
        activeDayId: Long,
        stop: TripPlanPolyline.Stop,
        targetDay: TripPlanDayItem,
    ) {
        if (_uiState.value.busyStopId != null) return
        val request = session.begin() ?: run {
            _uiState.value = UiState(errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。")
            return
        }
        if (activeDayId == targetDay.id) {
            _uiState.value = _uiState.value.copy(
                actionMessage = "点位已在当天",
            )
            return
        }
        // Only numeric ids are sent. A local placeholder id such as "stop-3" gives null and is
        // refused, while "42" passes.
        if (stop.id.toLongOrNull() == null) {
            _uiState.value = _uiState.value.copy(
                actionMessage = "这个点位暂时不能移到别的天",
            )
            return
        }
        // Appends after the target's highest sortOrder: orders 1, 2, 5 give 6, and an empty day
        // gives 1.
        val nextSortOrder = (targetDay.stops.maxOfOrNull { it.sortOrder } ?: 0) + 1
        _uiState.value = _uiState.value.copy(
            busyStopId = stop.id,
            actionMessage = null,
        )
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val outcome = runCatching {
                val response = ApiClient.mutationService(getApplication())
                    .moveTripPlanStop(
                        planId,
                        stop.id,
                        TripPlanMutationPayload.moveStop(targetDay.id, nextSortOrder),
                        token,
                    )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
            }
            if (!session.isCurrent(request)) return@launch
            outcome.onSuccess {
                // Reloads the active day, since the stop left it, with a message naming the
                // target's dayIndex.
                load(
                    planId,
                    activeDayId,
                    TripPlanCopy.stopMovedToDay(targetDay.dayIndex),
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    busyStopId = null,
                    actionMessage = it.userVisibleMessage("跨天移动失败，请重试"),
                )
            }
        }
    }

    /**
     * Opens a fresh sheet in Official mode and loads recommendations with an empty keyword.
     */
    fun openCandidates(planId: Long) {
        if (candidateAddInFlight) return
        val requestId = ++candidateRequestId
        _candidateState.value = TripPlanCandidateUiState(
            isOpen = true,
            isLoading = true,
            mode = TripPlanCandidateMode.Official,
        )
        loadOfficialCandidates(planId, "", requestId)
    }

    fun searchCandidates(planId: Long, keyword: String) {
        if (candidateAddInFlight) return
        when (_candidateState.value.mode) {
            TripPlanCandidateMode.Official -> {
                val requestId = ++candidateRequestId
                _candidateState.value = _candidateState.value.copy(
                    isOpen = true,
                    isLoading = true,
                    errorText = null,
                )
                loadOfficialCandidates(planId, keyword.trim(), requestId)
            }
            TripPlanCandidateMode.MapSearch -> {
                // A keyword the policy rejects still bumps the request id, so a search already
                // running is ignored. It then clears the list and shows a prompt without sending.
                val query = TripPlanPoiSearchPolicy.normalizedKeyword(keyword) ?: run {
                    candidateRequestId += 1
                    _candidateState.value = _candidateState.value.copy(
                        isLoading = false,
                        candidates = emptyList(),
                        selectedId = null,
                        errorText = "请输入要搜索的地点关键词",
                    )
                    return
                }
                val requestId = ++candidateRequestId
                _candidateState.value = _candidateState.value.copy(
                    isOpen = true,
                    isLoading = true,
                    errorText = null,
                )
                loadMapCandidates(query, requestId)
            }
        }
    }

    /**
     * Switching to Official loads at once. Switching to MapSearch opens an empty list and waits
     * for a search. Picking the current mode does nothing.
     */
    fun selectCandidateMode(
        planId: Long,
        mode: TripPlanCandidateMode,
    ) {
        if (candidateAddInFlight) return
        if (_candidateState.value.mode == mode) return
        val requestId = ++candidateRequestId
        _candidateState.value = TripPlanCandidateUiState(
            isOpen = true,
            isLoading = mode == TripPlanCandidateMode.Official,
            mode = mode,
        )
        if (mode == TripPlanCandidateMode.Official) {
            loadOfficialCandidates(planId, "", requestId)
        }
    }

    fun selectCandidate(id: String?) {
        if (candidateAddInFlight) return
        _candidateState.value = _candidateState.value.copy(selectedId = id)
    }

    /**
     * Bumping the id discards replies from fetches still running before the sheet is reset.
     */
    fun closeCandidates() {
        if (candidateAddInFlight) return
        candidateRequestId += 1
        _candidateState.value = TripPlanCandidateUiState()
    }

    /**
     * Creates a stop from an official or map-search candidate. If insertAfter is given, it then
     * rereads the day and moves the new stop after the suggested neighbour. Finally it closes the
     * sheet and reloads.
     */
    fun addCandidate(
        planId: Long,
        dayId: Long,
        candidate: TripPlanPoiCandidate,
        sortOrder: Int,
        insertAfter: TripPlanInsertSuggestion? = null,
    ) {
        if (candidate.isAlreadyInPlan || candidateAddInFlight || _candidateState.value.busyId != null) return
        val request = session.begin() ?: run {
            _candidateState.value = TripPlanCandidateUiState(errorText = TripPlanCopy.accountChangedReopen("每日地图"))
            return
        }
        if (candidate.isMapSearch) {
            // Only map-search candidates are checked here, by amap id; a blank id never counts as
            // a duplicate.
            val duplicate = _uiState.value.payload?.stops.orEmpty().any {
                candidate.amapPoiId.isNotBlank() && it.amapPoiId == candidate.amapPoiId
            }
            if (duplicate) {
                _candidateState.value = _candidateState.value.copy(errorText = "这个地点已经在计划里了")
                return
            }
            if (!candidate.hasCoordinate || candidate.amapPoiId.isBlank()) {
                _candidateState.value = _candidateState.value.copy(
                    errorText = "这个地点缺少位置信息，暂时不能加入",
                )
                return
            }
        }
        candidateAddInFlight = true
        // Ids present before the create, so the new stop can be found later as the one id missing
        // from this set.
        val previousStopIds = _uiState.value.payload?.stops.orEmpty().map { it.id }.toSet()
        _candidateState.value = _candidateState.value.copy(
            busyId = candidate.id,
            errorText = null,
        )
        viewModelScope.launch {
            // The flag must be cleared on this early exit, or the sheet would stay locked.
            if (!session.isCurrent(request)) {
                candidateAddInFlight = false
                return@launch
            }
            val createOutcome = runCatching {
                val token = ExplicitAuthToken(request.token)
                val response = if (candidate.isMapSearch) {
                    ApiClient.mutationService(getApplication()).createTripPlanStop(
                        planId,
                        dayId,
                        TripPlanMutationPayload.amapStop(candidate, sortOrder),
                        token,
                    )
                } else {
                    ApiClient.mutationService(getApplication()).createTripPlanStopFromOfficial(
                        planId,
                        dayId,
                        TripPlanMutationPayload.officialStop(candidate, sortOrder),
                        token,
                    )
                }
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
            }
            // Cleared right after the create and before the session check, so an account change
            // can't leave the sheet locked.
            candidateAddInFlight = false
            if (!session.isCurrent(request)) return@launch
            val success = createOutcome.isSuccess
            val insertError = createOutcome.exceptionOrNull()
            if (!success) {
                _candidateState.value = _candidateState.value.copy(
                    busyId = null,
                    errorText = insertError?.let { it.userVisibleMessage("点位加入失败") } ?: "点位加入失败",
                )
                return@launch
            }
            // Any failure while repositioning, including the account check, gives the fallback
            // notice that the stop went to the end. If no new stop is found, the message is null
            // and nothing is reordered.
            val actionMessage = insertAfter?.let { suggestion ->
                runCatching {
                    if (!session.isCurrent(request)) {
                        throw IllegalStateException("账号有变化，这次操作没有完成，请返回后重新打开再试。")
                    }
                    val service = ApiClient.service(getApplication())
                    val token = ExplicitAuthToken(request.token)
                    val response = service.tripPlanDayMap(planId, dayId, token)
                    if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                    val payload = TripPlanPolyline.parseDayMap(response.data)
                    // Takes the first stop whose id wasn't there before the create.
                    val inserted = payload.stops.firstOrNull { it.id !in previousStopIds }
                    val nextOrder = inserted?.let {
                        reorderForInsertion(payload.stops, it.id, suggestion.nearestStopId)
                    }
                    nextOrder?.let { saveStopOrder(planId, dayId, it, request) }
                    inserted?.let { "已加入，排在「${suggestion.nearestTitle}」之后" }
                }.getOrElse {
                    "已加到这一天最后，顺序没能保存，可长按把手拖动调整"
                }
            }
            if (!session.isCurrent(request)) return@launch
            // candidateAddInFlight is already false here, so closeCandidates is not blocked; it
            // also invalidates any candidate fetch still running.
            closeCandidates()
            load(planId, dayId, actionMessage = actionMessage)
        }
    }

    /**
     * Takes its own session request. A reply is applied only while that request is current and
     * requestId is still the newest, and it preselects the first candidate not already in the
     * plan.
     */
    private fun loadOfficialCandidates(planId: Long, keyword: String, requestId: Long) {
        val request = session.begin() ?: run {
            _candidateState.value = _candidateState.value.copy(
                isLoading = false,
                errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            runCatching {
                val response = ApiClient.service(getApplication())
                    .tripPlanPoiCandidates(planId, keyword, auth = token)
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                TripPlanMapper.poiCandidates(response.data)
            }.onSuccess { candidates ->
                if (!session.isCurrent(request) || requestId != candidateRequestId) return@launch
                _candidateState.value = _candidateState.value.copy(
                    isLoading = false,
                    candidates = candidates,
                    selectedId = candidates.firstOrNull { !it.isAlreadyInPlan }?.id,
                    errorText = null,
                )
            }.onFailure {
                if (!session.isCurrent(request) || requestId != candidateRequestId) return@launch
                _candidateState.value = _candidateState.value.copy(
                    isLoading = false,
                    candidates = emptyList(),
                    selectedId = null,
                    errorText = it.userVisibleMessage("推荐点加载失败"),
                )
            }
        }
    }

    private fun loadMapCandidates(keyword: String, requestId: Long) {
        val request = session.begin() ?: run {
            _candidateState.value = _candidateState.value.copy(
                isLoading = false,
                errorText = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        val token = ExplicitAuthToken(request.token)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            runCatching {
                // Index 1 of the bias center goes out as longitude and index 0 as latitude; a null
                // center sends both as null.
                val center = searchBiasCenter(_uiState.value.payload?.stops.orEmpty())
                val response = ApiClient.service(getApplication()).searchTripPlanPoi(
                    keyword,
                    longitude = center?.get(1),
                    latitude = center?.get(0),
                    radius = TripPlanPoiSearchPolicy.boundedRadius(),
                    auth = token,
                )
                if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
                TripPlanMapper.amapPoiCandidates(response.data)
            }.onSuccess { candidates ->
                if (!session.isCurrent(request) || requestId != candidateRequestId) return@launch
                // Search results are marked as already in the plan by amap id, with blank ids left
                // out so they never match.
                val existingAmapIds = _uiState.value.payload?.stops.orEmpty()
                    .map { it.amapPoiId }
                    .filter { it.isNotBlank() }
                    .toSet()
                val marked = candidates.map {
                    it.copy(isAlreadyInPlan = it.amapPoiId in existingAmapIds)
                }
                _candidateState.value = _candidateState.value.copy(
                    isLoading = false,
                    candidates = marked,
                    selectedId = marked.firstOrNull { !it.isAlreadyInPlan }?.id,
                    errorText = if (marked.isEmpty()) "没有搜到地点，请换更具体的关键词" else null,
                )
            }.onFailure {
                if (!session.isCurrent(request) || requestId != candidateRequestId) return@launch
                _candidateState.value = _candidateState.value.copy(
                    isLoading = false,
                    candidates = emptyList(),
                    selectedId = null,
                    errorText = it.userVisibleMessage("地点搜索失败"),
                )
            }
        }
    }

    /**
     * Writes each stop's sortOrder as its list position plus one, one request at a time. It throws
     * on the first failed response or on an account change. Placeholders are skipped but still
     * take up a position: [42, stop-1, 57] gives 42 order 1 and 57 order 3.
     */
    private suspend fun saveStopOrder(
        planId: Long,
        dayId: Long,
        stops: List<TripPlanPolyline.Stop>,
        request: CreationSession,
    ) {
        val service = ApiClient.mutationService(getApplication())
        val token = ExplicitAuthToken(request.token)
        stops.forEachIndexed { index, stop ->
            // Local placeholder stops have not been saved on the server yet.
            if (stop.id.startsWith("stop-") || stop.id.isBlank()) return@forEachIndexed
            if (!session.isCurrent(request)) {
                error("账号有变化，这次操作没有完成，请返回后重新打开再试。")
            }
            val body = buildJsonObject {
                put("title", stop.title)
                // stopStatus is sent only when present and non-blank, so the update does not touch
                // the status otherwise.
                stop.stopStatus?.takeIf { it.isNotBlank() }?.let { put("stopStatus", it) }
                put("navigationEnabled", if (stop.navigationEnabled) 1 else 0)
                put("sortOrder", index + 1)
            }
            val response = service.updateTripPlanStop(planId, dayId, stop.id, body, token)
            if (!response.isSuccess) throw IllegalStateException(response.displayMessage)
        }
    }
}
