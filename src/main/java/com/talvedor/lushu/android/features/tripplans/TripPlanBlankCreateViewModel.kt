/*
 * Drives the blank trip plan creation form: the current form values, quota, errors and result are
 * kept in one StateFlow, and each action replaces that value with a modified copy.
 * loadCapabilities fetches the blank plan quota, and submit validates the dates and then posts the
 * create request. Both network calls first get a request from the session gate, where null is
 * treated as "no usable account", and they discard the response if the gate no longer reports that
 * request as current. submit does nothing while isLoadingQuota is true, and in this class only
 * loadCapabilities clears that flag.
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
import java.util.UUID

class TripPlanBlankCreateViewModel(
    application: Application,
    readToken: () -> String?,
) : AndroidViewModel(application) {
    /**
     * Reads the token from the shared TokenStore, while the primary constructor lets callers
     * supply any token reader.
     */
    constructor(application: Application) : this(
        application = application,
        readToken = TokenStore.shared(application)::readToken,
    )

    private val session = TripPlanCreationSessionGate(readToken)
    private val _state = MutableStateFlow(TripPlanBlankCreateState())
    val state: StateFlow<TripPlanBlankCreateState> = _state
    /**
     * Built once per view model, so every submit from the same instance sends the same requestId.
     */
    private val requestId = "blank.android.${System.currentTimeMillis()}.${UUID.randomUUID()}"

    fun loadCapabilities() {
        val request = session.begin()
        if (request == null) {
            _state.value = _state.value.copy(
                isLoadingQuota = false,
                error = "请先登录后创建空白计划",
            )
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                val response = ApiClient.service(getApplication())
                    .tripPlanBlankCapabilities(ExplicitAuthToken(request.token))
                check(response.isSuccess) { response.displayMessage }
                TripPlanMapper.quota(response.data)
            }
            // A stale response is dropped without touching state, so isLoadingQuota keeps its
            // prior value.
            if (!session.isCurrent(request)) return@launch
            result
                .onSuccess { quota ->
                    val tier = quota
                        ?.takeIf { it.quotaApplied && it.planType == "BLANK" }
                        ?.tier
                    _state.value = _state.value.copy(
                        maxDays = quota?.maxDays,
                        quotaTier = tier,
                        initialDays = TripPlanBlankCreatePolicy.clampInitialDays(
                            value = _state.value.initialDays,
                            maxDays = quota?.maxDays,
                        ),
                        isLoadingQuota = false,
                    )
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        isLoadingQuota = false,
                        error = throwable.userVisibleMessage("额度加载失败，请稍后重试"),
                    )
                }
        }
    }

    fun updateName(value: String) {
        _state.value = _state.value.copy(
            planName = TripPlanTitlePolicy.limitUserInput(value),
            error = null,
        )
    }

    fun updateStartDate(value: String) {
        _state.value = _state.value.copy(startDate = value, error = null)
    }

    fun updateEndDate(value: String) {
        _state.value = _state.value.copy(endDate = value, error = null)
    }

    /**
     * Both day steppers go through the same clamp with the loaded maxDays, and unlike the text
     * updates they leave any error in place.
     */
    fun incrementDays() {
        val state = _state.value
        _state.value = state.copy(
            initialDays = TripPlanBlankCreatePolicy.clampInitialDays(
                state.initialDays + 1,
                state.maxDays,
            ),
        )
    }

    fun decrementDays() {
        val state = _state.value
        _state.value = state.copy(
            initialDays = TripPlanBlankCreatePolicy.clampInitialDays(
                state.initialDays - 1,
                state.maxDays,
            ),
        )
    }

    fun submit() {
        val state = _state.value
        // Prevents a second request while one is in flight, and before the quota has loaded.
        if (state.isSubmitting || state.isLoadingQuota) return
        // The session is checked before date validation, so an account problem is reported ahead
        // of a date error.
        val request = session.begin()
        if (request == null) {
            _state.value = state.copy(
                error = TripPlanCopy.accountChangedReopen("新建计划页"),
            )
            return
        }
        // A non-null result is the message to show, and the method stops before any network call.
        TripPlanBlankCreatePolicy.validateDateRange(state.startDate, state.endDate)?.let { error ->
            _state.value = state.copy(error = error)
            return
        }
        // Set synchronously, so a repeated tap hits the guard above before the coroutine starts.
        _state.value = state.copy(isSubmitting = true, error = null)
        viewModelScope.launch {
            if (!session.isCurrent(request)) return@launch
            val result = runCatching {
                val response = ApiClient.mutationService(getApplication())
                    .tripPlanCreateBlank(
                        body = buildJsonObject {
                            put("requestId", requestId)
                            state.planName.trim().takeIf { it.isNotEmpty() }?.let { put("planName", it) }
                            put("initialDays", state.initialDays)
                            state.startDate.takeIf { it.isNotBlank() }?.let { put("startDate", it) }
                            state.endDate.takeIf { it.isNotBlank() }?.let { put("endDate", it) }
                        },
                        auth = ExplicitAuthToken(request.token),
                    )
                check(response.isSuccess) { response.displayMessage }
                // A successful response whose data does not map to a created plan still counts as
                // a failure.
                val created = TripPlanMapper.blankCreateResult(response.data)
                    ?: throw IllegalStateException("计划已创建但未返回计划编号")
                created
            }
            // If the account changed during the call, even a successful result is ignored and the
            // user is told to reopen the page.
            if (!session.isCurrent(request)) {
                _state.value = _state.value.copy(isSubmitting = false, error = TripPlanCopy.accountChangedReopen("新建计划页"))
                return@launch
            }
            result
                .onSuccess { created ->
                    _state.value = _state.value.copy(isSubmitting = false, createdPlanId = created.planId)
                }
                .onFailure { throwable ->
                    _state.value = _state.value.copy(
                        isSubmitting = false,
                        error = throwable.userVisibleMessage("创建空白计划失败"),
                    )
                }
        }
    }
}
