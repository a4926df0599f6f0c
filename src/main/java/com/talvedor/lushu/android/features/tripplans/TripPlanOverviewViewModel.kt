/*
 * Drives the trip plan overview screen by loading a plan's overview over the network and, when the
 * overview is still pending, filling it in from the plan detail. The result is published as a
 * StateFlow that is loading, loaded or failed. Adding a day and regenerating all routes both go
 * through one helper, which marks the action busy, checks the session gate before and after the
 * network work, and reloads the overview on success. A generation counter and the session gate
 * together discard results from loads that have been overtaken.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TripPlanOverviewViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {

    /**
     * Reads the token from the shared TokenStore, so the primary constructor can be given any
     * token reader.
     */
    constructor(application: Application) : this(application, TokenStore.shared(application)::readToken)

    /**
     * Each load and mutation takes a request from this gate; a null request, or one that is no
     * longer current, is treated as an account change.
     */
    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    private val _action = MutableStateFlow(ActionState())
    val action: StateFlow<ActionState> = _action
    /**
     * Bumped by each load that gets a session request; only the newest load may write state, so if
     * load(5) and then load(6) start, a late result from the first (generation 1) is dropped
     * because the counter is already 2.
     */
    private var loadGeneration = 0L
    /**
     * Set only after a successful load, and cleared when the gate refuses a load.
     */
    private var loadedPlanId: Long? = null

    fun load(planId: Long) = viewModelScope.launch {
        val request = session.begin()
        if (request == null) {
            loadedPlanId = null
            _state.value = UiState.Failed(TripPlanCopy.accountChangedReopen("计划总览"))
            return@launch
        }
        val requestGeneration = ++loadGeneration
        val token = ExplicitAuthToken(request.token)
        // The screen switches to Loading only for a different plan, so the reload after a mutation
        // keeps the current overview on screen.
        if (loadedPlanId != planId) _state.value = UiState.Loading
        runCatching {
            val service = ApiClient.service(getApplication())
            val response = service.tripPlanOverviewMap(planId, token)
            if (!response.isSuccess) error(response.displayMessage)
            val overview = TripPlanOverviewMapper.map(response.data)
            if (!TripPlanOverviewPendingFallback.needsDetail(overview)) {
                overview
            } else {
                runCatching {
                    // Pending overviews are completed from the plan detail;
                    // if that fails the plain overview is kept.
                    val detailResponse = service.tripPlanDetail(planId, token)
                    if (!detailResponse.isSuccess) error(detailResponse.displayMessage)
                    val detail = TripPlanMapper.detail(detailResponse.data)
                        ?: error("计划详情为空")
                    // Keeps a detail for another plan from being merged into this overview.
                    if (detail.id != planId) error("计划详情与总览不匹配")
                    TripPlanOverviewPendingFallback.merge(overview, detail)
                }.getOrDefault(overview)
            }
        }.onFailure { throwable ->
            if (!session.isCurrent(request) || requestGeneration != loadGeneration) return@onFailure
            // The error is shown only while both the session and the generation still match;
            // otherwise a newer load or an account change owns the state.
            _state.value = UiState.Failed(throwable.userVisibleMessage("计划总览加载失败"))
        }.onSuccess { overview ->
            if (!session.isCurrent(request) || requestGeneration != loadGeneration) return@onSuccess
            loadedPlanId = planId
            _state.value = UiState.Loaded(overview)
        }
    }

    fun appendDay(planId: Long) {
        // Only one action runs at a time, because mutate sets busyKey before it launches, so a
        // second tap made while an action is running is ignored.
        if (_action.value.busyKey != null) return
        mutate("day-new", planId, "已加一天") { token, current ->
            val service = ApiClient.mutationService(getApplication())
            val detailResponse = service.tripPlanDetail(planId, token)
            if (!detailResponse.isSuccess) error(detailResponse.displayMessage)
            val detail = TripPlanMapper.detail(detailResponse.data) ?: error("计划信息没有刷新成功")
            check(detail.supportsAtomicDayMutation) { "暂时不能增减天数，请稍后再试" }
            // Rechecked after the detail fetch, so no day is inserted if the account changed
            // during that fetch.
            check(current()) { "账号有变化，这次操作没有完成，请返回后重新打开再试。" }
            // Appending at the current size puts the new day after the last one: for a three-day
            // plan, insertIndex is 3.
            val insertIndex = detail.days.size
            when (
                val insertion = TripPlanDayMutationContract.insert(service, detail, insertIndex, token)
            ) {
                is TripPlanDayInsertOutcome.Inserted -> Unit
                is TripPlanDayInsertOutcome.RevisionConflict ->
                    error("计划已变化，请重试")
                TripPlanDayInsertOutcome.DayLimitReached ->
                    error("天数已达上限")
                TripPlanDayInsertOutcome.TemporarilyUnavailable ->
                    error("暂时不能增减天数，请稍后再试")
                is TripPlanDayInsertOutcome.Failed ->
                    error(insertion.message)
            }
        }
    }

    fun recalculateAll(planId: Long) {
        if (_action.value.busyKey != null) return
        mutate("recalculate", planId, "已开始重新生成全部路线") { token, _ ->
            val service = ApiClient.mutationService(getApplication())
            val response = service.tripPlanRecalculateAll(
                planId,
                buildJsonObject {
                    put("includeBackup", false)
                    put("strategy", 10)
                    put("force", true)
                },
                token,
            )
            if (!response.isSuccess) error(response.displayMessage)
        }
    }

    fun consumeActionMessage() {
        // Clears only the message and leaves busyKey as it is.
        _action.value = _action.value.copy(message = null)
    }

    private fun mutate(
        key: String,
        planId: Long,
        successMessage: String,
        operation: suspend (ExplicitAuthToken, () -> Boolean) -> Unit,
    ) {
        val request = session.begin()
        if (request == null) {
            _action.value = ActionState(
                message = "账号有变化，这次操作没有完成，请返回后重新打开再试。",
            )
            return
        }
        // Set synchronously, before the coroutine starts, so the busy checks in the callers take
        // effect at once.
        _action.value = ActionState(busyKey = key)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                // The callback lets the operation recheck the session between its network steps.
                operation(ExplicitAuthToken(request.token)) { session.isCurrent(request) }
            }
            // An account change overrides both the success and the failure outcome, and no reload
            // happens.
            if (!session.isCurrent(request)) {
                _action.value = ActionState(message = TripPlanCopy.ACCOUNT_CHANGED_ACTION)
                return@launch
            }
            // load launches its own coroutine; because the plan id usually matches loadedPlanId,
            // the old overview stays visible until the new one arrives.
            if (result.isSuccess) load(planId)
            // A fresh ActionState clears busyKey. Its message is the success text, or the error's
            // user-visible text with a generic fallback.
            _action.value = ActionState(
                message = result.fold(
                    onSuccess = { successMessage },
                    onFailure = { it.userVisibleMessage("操作失败") },
                ),
            )
        }
    }

    sealed interface UiState {
        data object Loading : UiState
        data class Loaded(val overview: TripPlanOverview) : UiState
        data class Failed(val message: String) : UiState
    }

    /**
     * busyKey is non-null while an action runs. The message remains until consumeActionMessage is
     * called or the next action replaces it.
     */
    data class ActionState(val busyKey: String? = null, val message: String? = null)
}
