/*
 * Holds the create-plan form in a single StateFlow, trims or clamps each field as it is edited,
 * and sends at most one create-from-route request. Every setter goes through edit, which also
 * clears the error from the last submit. Submit checks, in order: a request already running or a
 * plan already created, field validation, supported endpoints, and a stored login token. Only then
 * does it launch the call. The token captured before the call is compared again after it returns,
 * so a result that arrives under a different account is dropped.
 */
package com.talvedor.lushu.android.features.tripplans

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Creates a trip plan from an official route: the form's state, its checks and the one create call. */
class TripPlanCreateViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * The primary constructor accepts any token reader; this one reads from the shared TokenStore.
     */
    constructor(application: Application) : this(application, TokenStore.shared(application)::readToken)

    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow(TripPlanCreateState())
    internal val state: StateFlow<TripPlanCreateState> = _state

    /** Seeds the name with the route title once, before the user has typed one. */
    fun start(routeTitle: String) {
        // Only an empty name is seeded, so a later call keeps a name that was already typed or
        // seeded.
        if (_state.value.planName.isEmpty()) edit { copy(planName = TripPlanTitlePolicy.limitUserInput(routeTitle)) }
    }

    fun updateName(value: String) = edit { copy(planName = TripPlanTitlePolicy.limitUserInput(value)) }

    fun updateStartDate(value: String) = edit { copy(startDate = value) }

    /**
     * Out-of-range counts are clamped rather than rejected: 0 becomes 1 and 45 becomes 30; cars
     * clamp to 1..10 the same way.
     */
    fun updatePeopleCount(value: Int) = edit { copy(peopleCount = value.coerceIn(1, 30)) }

    fun updateCarCount(value: Int) = edit { copy(carCount = value.coerceIn(1, 10)) }

    fun updateRemark(value: String) = edit { copy(remark = value.take(TRIP_PLAN_CREATE_REMARK_MAX)) }

    internal fun selectOrigin(option: TripPlanOriginOption) = edit { copy(originOption = option) }

    fun selectEnd(option: TripPlanEndOption) = edit { copy(endOption = option) }

    fun submit(routeId: Int) {
        val current = _state.value
        // While a request runs, or once a plan id exists, further taps do nothing, so one form
        // sends at most one create call.
        if (current.isSubmitting || current.createdPlanId != null) return
        TripPlanCreateValidation.firstError(current.planName, current.startDate)?.let {
            _state.value = current.copy(error = it.message, errorField = it.field)
            return
        }
        if (!current.endpointsSupported) {
            _state.value = current.copy(error = "暂时只能按线路的起点和终点生成计划", errorField = null)
            return
        }
        // begin uses requireLogin = true, so a blank or missing token gives null and no request is
        // sent.
        val request = session.begin() ?: run {
            _state.value = current.copy(error = TripPlanCopy.accountChangedReopen("新建计划页"), errorField = null)
            return
        }
        _state.value = current.copy(isSubmitting = true, error = null, errorField = null)
        viewModelScope.launch {
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication()).tripPlanFromRoute(
                    body = TripPlanCreatePayload.fromRoute(routeId, current),
                    auth = ExplicitAuthToken(request.token),
                )
                check(response.isSuccess) { response.displayMessage }
                TripPlanMapper.createdPlanId(response.data) ?: error("计划已创建但未返回计划编号")
            }
            // The token is read again after the call, and a changed token discards even a
            // successful result.
            if (!session.isCurrent(request)) {
                _state.value = _state.value.copy(isSubmitting = false, error = TripPlanCopy.accountChangedReopen("新建计划页"), errorField = null)
                return@launch
            }
            // This starts from the latest state, not from current, so edits made while waiting are
            // kept; on success createdPlanId blocks any further submit.
            _state.value = result.fold(
                onSuccess = { _state.value.copy(isSubmitting = false, createdPlanId = it) },
                onFailure = { _state.value.copy(isSubmitting = false, error = TripPlanCreateFailurePolicy.message(it)) },
            )
        }
    }

    // Every edit clears the error shown for the last submit.
    private fun edit(change: TripPlanCreateState.() -> TripPlanCreateState) {
        // The change is applied first and the error fields are cleared afterwards, so no edit can
        // leave an old error on screen.
        _state.value = _state.value.change().copy(error = null, errorField = null)
    }
}
