/*
 * Drives the sheet that adds a route point of interest to one of the user's trip plans. It moves
 * through three steps: start loads the plans, choosePlan matches the point against that plan's
 * candidates and loads its days, and chooseDay creates the stop. Each step snapshots the login
 * session and a generation counter before launching its request. A result is published to state
 * only if both still match afterwards, so replies from a closed sheet, a superseded step or a
 * changed account are dropped. Each step also checks that its arguments agree with what the
 * current state is showing.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.tripplans.TripPlanCreationSessionGate
import com.talvedor.lushu.android.features.tripplans.TripPlanDayItem
import com.talvedor.lushu.android.features.tripplans.TripPlanItem
import com.talvedor.lushu.android.features.tripplans.TripPlanMapper
import com.talvedor.lushu.android.features.tripplans.TripPlanMutationPayload
import com.talvedor.lushu.android.features.tripplans.TripPlanPoiCandidate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The token reader is a constructor parameter, so the session gate can be built from any source of
 * the current token.
 */
class PoiAddToPlanViewModel(
    app: Application,
    readToken: () -> String?,
) : AndroidViewModel(app) {
    /**
     * Used when the framework creates the view model: it reads the token from the shared
     * TokenStore of the given application.
     */
    constructor(app: Application) : this(app, TokenStore.shared(app)::readToken)

    /**
     * Hidden is the initial state and the one dismiss returns to. Loading covers every in-flight
     * request, and the remaining states are end points of one of the three steps.
     */
    sealed interface UiState {
        data object Hidden : UiState

        data object Loading : UiState

        data class NoPlans(val message: String) : UiState

        data class PickPlan(val plans: List<TripPlanItem>) : UiState

        data class PickDay(
            val plan: TripPlanItem,
            val days: List<TripPlanDayItem>,
            val candidate: TripPlanPoiCandidate,
        ) : UiState

        data class AlreadyInPlan(val planName: String) : UiState

        data class NotCandidate(val planName: String) : UiState

        data class Added(
            val planName: String,
            val dayTitle: String,
        ) : UiState

        data class Failed(val message: String) : UiState
    }

    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow<UiState>(UiState.Hidden)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Incremented by every step and by dismiss. A coroutine keeps its own copy and discards its
     * result if the two differ. For example, start captures 3, the user dismisses and the counter
     * becomes 4, so the loaded plans are ignored and the sheet stays Hidden.
     */
    private var requestGeneration = 0L
    /**
     * True only while chooseDay's stop creation is running. It makes start and further chooseDay
     * calls return without doing anything, so one tap cannot launch a second create request.
     */
    private var submitting = false

    fun dismiss() {
        requestGeneration++
        _state.value = UiState.Hidden
    }

    fun start() {
        if (submitting) return
        // A null snapshot means no usable session, so no request is started and no generation is
        // consumed.
        val sessionSnapshot = session.begin()
        if (sessionSnapshot == null) {
            _state.value = UiState.Failed("请先登录后加入出行计划")
            return
        }
        val generation = ++requestGeneration
        _state.value = UiState.Loading
        viewModelScope.launch {
            // The session can change between launch and the coroutine's first run, so it is
            // checked before any network call.
            if (!session.isCurrent(sessionSnapshot)) return@launch
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val response = service.tripPlanPage(auth = ExplicitAuthToken(sessionSnapshot.token))
                if (!response.isSuccess) {
                    throw IllegalStateException(response.displayMessage)
                }
                TripPlanMapper.list(response.data)
            }
            // The result is dropped silently, not turned into Failed: a newer step or dismiss
            // already owns the state.
            if (!session.isCurrent(sessionSnapshot) || generation != requestGeneration) {
                return@launch
            }
            _state.value = result.fold(
                onSuccess = { plans ->
                    if (plans.isEmpty()) {
                        UiState.NoPlans("还没有出行计划。先从线路详情创建一个计划，再把点位加进去。")
                    } else {
                        UiState.PickPlan(plans)
                    }
                },
                onFailure = { throwable ->
                    UiState.Failed(throwable.userVisibleMessage("出行计划加载失败"))
                },
            )
        }
    }

    fun choosePlan(plan: TripPlanItem, poi: RoutePoiDetail) {
        // Taps that arrive after dismiss are ignored instead of reopening the sheet with an error.
        if (_state.value is UiState.Hidden) return
        // The plan is looked up in the list currently shown, and the request uses that entry. A
        // plan that is no longer shown, or a state that is not PickPlan, leads to Failed.
        val shown = (_state.value as? UiState.PickPlan)?.plans?.firstOrNull { it.id == plan.id }
        if (shown == null) {
            _state.value = UiState.Failed("计划列表已变化，请重新选择")
            return
        }
        val sessionSnapshot = session.begin()
        if (sessionSnapshot == null) {
            _state.value = UiState.Failed("账号有变化，请返回后重新打开这个游玩点。")
            return
        }
        val generation = ++requestGeneration
        _state.value = UiState.Loading
        viewModelScope.launch {
            if (!session.isCurrent(sessionSnapshot)) return@launch
            val result = runCatching {
                val service = ApiClient.service(getApplication())
                val token = ExplicitAuthToken(sessionSnapshot.token)
                val candidatesResponse = service.tripPlanPoiCandidates(shown.id, auth = token)
                if (!candidatesResponse.isSuccess) {
                    throw IllegalStateException(candidatesResponse.displayMessage)
                }
                val candidate = matchCandidate(TripPlanMapper.poiCandidates(candidatesResponse.data), poi)
                    ?: return@runCatching null
                // The account is checked again between the two requests. error throws, so a
                // changed session becomes a failure inside runCatching instead of a second
                // request.
                if (!session.isCurrent(sessionSnapshot)) error("账号有变化，这次操作没有完成")
                val detailResponse = service.tripPlanDetail(shown.id, token)
                if (!detailResponse.isSuccess) {
                    throw IllegalStateException(detailResponse.displayMessage)
                }
                val detail = TripPlanMapper.detail(detailResponse.data)
                    ?: error("出行计划详情为空")
                // This guards against a detail reply for a different plan being offered as days of
                // the chosen one.
                if (detail.id != shown.id) error("计划详情与所选计划不匹配")
                Triple(detail, detail.days, candidate)
            }
            if (!session.isCurrent(sessionSnapshot) || generation != requestGeneration) {
                return@launch
            }
            _state.value = result.fold(
                onSuccess = { triple ->
                    when {
                        // The order matters. A point already in the plan is reported as
                        // AlreadyInPlan even when the plan has no days, and PickDay is reached
                        // only with a non-empty day list.
                        triple == null -> UiState.NotCandidate(shown.planName)
                        triple.third.isAlreadyInPlan -> UiState.AlreadyInPlan(shown.planName)
                        triple.second.isEmpty() -> UiState.Failed("这个计划还没有行程天，先去计划里加一天。")
                        else -> UiState.PickDay(triple.first, triple.second, triple.third)
                    }
                },
                onFailure = { throwable ->
                    UiState.Failed(throwable.userVisibleMessage("计划详情加载失败"))
                },
            )
        }
    }

    fun chooseDay(plan: TripPlanItem, day: TripPlanDayItem, candidate: TripPlanPoiCandidate) {
        if (submitting || _state.value is UiState.Hidden) return
        // The selection must match the PickDay being shown: the same plan id, the same candidate
        // id, and a day id from its list.
        val selected = (_state.value as? UiState.PickDay)?.takeIf {
            it.plan.id == plan.id &&
                it.candidate.id == candidate.id &&
                it.days.any { shownDay -> shownDay.id == day.id }
        }
        if (selected == null) {
            _state.value = UiState.Failed("计划或日期已变化，请重新选择")
            return
        }
        val sessionSnapshot = session.begin()
        if (sessionSnapshot == null) {
            _state.value = UiState.Failed("账号有变化，请返回后重新打开这个游玩点。")
            return
        }
        val generation = ++requestGeneration
        submitting = true
        _state.value = UiState.Loading
        viewModelScope.launch {
            // The flag set above is cleared on this early exit as well, otherwise start and
            // chooseDay would stay blocked.
            if (!session.isCurrent(sessionSnapshot)) {
                submitting = false
                return@launch
            }
            val result = runCatching {
                val service = ApiClient.mutationService(getApplication())
                service.createTripPlanStopFromOfficial(
                    planId = selected.plan.id,
                    dayId = day.id,
                    body = TripPlanMutationPayload.officialStop(selected.candidate, day.stops.size + 1),
                    auth = ExplicitAuthToken(sessionSnapshot.token),
                ).let { response ->
                    if (!response.isSuccess) {
                        throw IllegalStateException(response.displayMessage)
                    }
                }
            }
            // The flag is cleared before the staleness check, so it is reset even when the result
            // is discarded.
            submitting = false
            if (!session.isCurrent(sessionSnapshot) || generation != requestGeneration) {
                return@launch
            }
            _state.value = result.fold(
                onSuccess = {
                    UiState.Added(
                        planName = selected.plan.planName,
                        dayTitle = day.title.ifBlank { "第 ${day.dayIndex} 天" },
                    )
                },
                onFailure = { throwable ->
                    UiState.Failed(throwable.userVisibleMessage("加入计划失败"))
                },
            )
        }
    }

    companion object {
        /**
         * This is an inclusive bound applied to latitude and longitude separately. For example,
         * 30.0000 against 30.0008 differs by 0.0008 and matches, while 30.0015 does not.
         */
        private const val COORDINATE_TOLERANCE = 0.001

        // Match by official POI id, then by candidate id, then by same title within coordinate tolerance.
        internal fun matchCandidate(
            candidates: List<TripPlanPoiCandidate>,
            poi: RoutePoiDetail,
        ): TripPlanPoiCandidate? {
            // Ids are trimmed on both sides, and a blank point id skips both id passes.
            val poiId = poi.id.trim()
            candidates.firstOrNull { poiId.isNotBlank() && it.officialPoiId.trim() == poiId }?.let { return it }
            candidates.firstOrNull { poiId.isNotBlank() && it.id.trim() == poiId }?.let { return it }

            val title = poi.title.trim()
            // Past this point, a title alone is never enough. A point with no title, no
            // same-titled candidate, or a missing coordinate returns null.
            if (title.isBlank()) return null
            val sameTitle = candidates.filter { it.title.trim() == title }
            if (sameTitle.isEmpty()) return null

            val latitude = poi.latitude ?: return null
            val longitude = poi.longitude ?: return null
            // Among same-titled candidates, the first one in list order whose coordinates are both
            // present and within tolerance wins.
            return sameTitle.firstOrNull { candidate ->
                val candidateLatitude = candidate.latitude
                val candidateLongitude = candidate.longitude
                candidateLatitude != null &&
                    candidateLongitude != null &&
                    kotlin.math.abs(candidateLatitude - latitude) <= COORDINATE_TOLERANCE &&
                    kotlin.math.abs(candidateLongitude - longitude) <= COORDINATE_TOLERANCE
            }
        }
    }
}
