/*
 * Keeps the state of a signup form for one activity and exposes it as a single state flow. load
 * restores any stored signup intent for the activity and fetches its fee options. The setters trim
 * or clamp input, and they are ignored while a submission runs or once the form is frozen. submit
 * validates the form, builds a payload and hands it to the coordinator, which owns the stored
 * intent. After each suspension the async paths read the token again and drop their result if it
 * has changed, and lane is set only by load, so load must run before submit or startAnother.
 */
package com.talvedor.lushu.android.features.listings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.input.LicensePlateInputPolicy
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ActivitySignupViewModel(application: Application) : AndroidViewModel(application) {
    private val tokens = TokenStore.shared(application)
    /**
     * Built lazily. The check it receives takes the owner recorded on an intent and returns true
     * only when that equals the owner derived from the token read at that moment.
     */
    private val coordinator by lazy {
        SignupSubmissionCoordinator(SignupIntentStore(application), { intentOwner ->
            tokens.readToken()?.let(::signupOwner) == intentOwner
        })
    }
    /**
     * Remembers the id last passed to load, so a repeat call for the same id is skipped; it is
     * cleared when restoring the intent fails, and by retryLoad and clearDraft.
     */
    private var loadedId: Long? = null
    /**
     * Coordinator key for the loaded activity, for example activity 42 gives "02:42"; it stays
     * empty until the first load.
     */
    private var lane = ""
    private val _state = MutableStateFlow(ActivitySignupState())
    val state: StateFlow<ActivitySignupState> = _state

    fun load(activityId: Long) {
        if (loadedId == activityId) return
        loadedId = activityId
        lane = "02:$activityId"
        viewModelScope.launch {
            // With no token there is no owner to look up, so the load ends without touching state,
            // and loadedId stays set, so only retryLoad or clearDraft lets it run again.
            val token = tokens.readToken() ?: return@launch
            val intent = runCatching {
                coordinator.current(lane, signupOwner(token))
            }.getOrElse {
                _state.value = _state.value.copy(error = "原申请资料暂时无法恢复，请稍后重试")
                // Clearing the id lets a later load with the same id try again.
                loadedId = null
                return@launch
            }
            // The login may have changed while the lookup ran; a result fetched under an earlier
            // token is discarded.
            if (tokens.readToken() != token) return@launch
            // A stored intent restores the earlier form and locks it against edits
            intent?.let {
                val payload = it.payload
                // Quantities come back as three slots, num1 to num3, with missing ones as "0",
                // matching the three slots updateQuantity accepts.
                _state.value = _state.value.copy(
                    name = JsonUtils.string(payload, "name").orEmpty(),
                    phone = JsonUtils.string(payload, "phone").orEmpty(),
                    remark = JsonUtils.string(payload, "remark").orEmpty(),
                    plate = JsonUtils.string(payload, "plate").orEmpty(),
                    vehicleType = JsonUtils.string(payload, "vehicleType").orEmpty(),
                    quantities = (1..3).map { slot ->
                        JsonUtils.string(payload, "num$slot") ?: "0"
                    },
                    frozen = true,
                    existingApplyId = it.applyId,
                )
            }
            // Fee options are fetched even when an intent was restored; any exception from the
            // request or from activityFeeOptions becomes a failed Result here.
            val options = runCatching {
                val response = ApiClient.service(getApplication()).selfDrivingInfo(activityId)
                activityFeeOptions(response.dataOrThrow())
            }
            if (tokens.readToken() != token) return@launch
            options.onSuccess {
                // configurationReady gates the quantity check in submit.
                _state.value = _state.value.copy(
                    error = null,
                    feeOptions = it,
                    configurationReady = true,
                )
            }
                .onFailure {
                    _state.value = _state.value.copy(
                        error = it.userVisibleMessage("活动收费项暂时未加载，请重试"),
                    )
                }
        }
    }

    /**
     * Each setter filters or trims before storing; for example, a phone "138-0013 8000x" keeps
     * only its digits and then the first 11.
     */
    fun updateName(value: String) = update { copy(name = value.take(30)) }
    fun updatePhone(value: String) = update {
        copy(phone = value.filter(Char::isDigit).take(11))
    }
    fun updatePeopleCount(value: Int) = update {
        // Out-of-range counts are clamped, so 0 becomes 1 and 45 becomes 30.
        copy(peopleCount = value.coerceIn(1, 30))
    }
    fun updateRemark(value: String) = update { copy(remark = value.take(100)) }
    fun updatePlate(value: String) = update {
        copy(plate = LicensePlateInputPolicy.normalize(value))
    }
    fun updateVehicleType(value: String) = update {
        copy(vehicleType = value.take(60))
    }

    fun updateQuantity(index: Int, value: String) = update {
        // An index outside the three slots leaves the fields unchanged, though update still clears
        // the error.
        if (index !in 0 until 3) {
            this
        } else {
            copy(
                quantities = quantities.toMutableList().also {
                    // Keeps at most 10 digits, so "12a3" is stored as "123".
                    it[index] = value.filter(Char::isDigit).take(10)
                },
            )
        }
    }

    fun retryLoad(activityId: Long) {
        // Forgetting the id gets past the duplicate guard in load.
        loadedId = null
        load(activityId)
    }

    fun clearDraft() {
        loadedId = null
        // Replaces the whole state, fee options and frozen flag included, so the next load fetches
        // everything again.
        _state.value = ActivitySignupState()
    }

    /**
     * Clears the one-shot submission signal once the UI has acted on it, leaving frozen and
     * existingApplyId unchanged.
     */
    fun consumeSubmission() {
        _state.value = _state.value.copy(
            submitted = false,
            submittedApplyId = null,
        )
    }

    fun startAnother() {
        val token = tokens.readToken() ?: return
        // Runs on the caller's thread; on success the form is reset but keeps the loaded fee
        // options, so no reload is needed.
        runCatching { coordinator.startAnother(lane, signupOwner(token)) }
            .onSuccess {
                _state.value = ActivitySignupState(
                    feeOptions = _state.value.feeOptions,
                    configurationReady = _state.value.configurationReady,
                )
            }
            .onFailure {
                _state.value = _state.value.copy(
                    error = it.userVisibleMessage("暂时无法新建报名"),
                )
            }
    }

    fun submit(activityId: Long, activityTitle: String) {
        val current = _state.value
        if (current.isSubmitting) return
        // Only a token starting with "APP_" may submit; a missing or different token makes submit
        // return without any change.
        val token = tokens.readToken()?.takeIf { it.startsWith("APP_") } ?: return
        val intentOwner = signupOwner(token)
        val existing = runCatching {
            coordinator.current(lane, intentOwner)
        }.getOrElse {
            _state.value = current.copy(error = "原申请资料暂时无法恢复，请稍后重试")
            return
        }
        // An intent that already has an apply id is reported as submitted, and no new request is
        // made.
        if (existing?.applyId != null) {
            _state.value = current.copy(
                submitted = true,
                submittedApplyId = existing.applyId,
            )
            return
        }
        val input = ActivitySignupInput(
            activityId = activityId,
            activityTitle = activityTitle,
            name = current.name,
            phone = current.phone,
            peopleCount = current.peopleCount,
            remark = current.remark,
            plate = current.plate,
            vehicleType = current.vehicleType,
        )
        // Validation runs only for a fresh form, in this order: contract rules, fee configuration
        // loaded, then quantities. A stored intent without an apply id is sent again with its
        // saved payload.
        if (existing == null) {
            val error = ActivitySignupContract.validationMessage(input)
                ?: if (!current.configurationReady) {
                    "请先加载活动收费项"
                } else {
                    activityQuantityError(current.feeOptions, current.quantities)
                }
            if (error != null) {
                _state.value = current.copy(error = error)
                return
            }
        }
        val payload = existing?.payload ?: activityV2Payload(input, current.quantities)
        // Set before launching, so a second tap fails the isSubmitting check and the setters are
        // blocked.
        _state.value = current.copy(isSubmitting = true, error = null)
        viewModelScope.launch {
            val result = runCatching {
                coordinator.submit(lane, intentOwner, payload) { json ->
                    ApiClient.mutationService(getApplication())
                        .submitSelfDrivingApplication(json, ExplicitAuthToken(token))
                }
            }
            // A result obtained under a token that is no longer current is not applied.
            if (tokens.readToken() != token) return@launch
            // New states are copied from current, the snapshot taken when submit began.
            // Cancellation is rethrown instead of being shown as an error. On any other failure
            // the coordinator is asked again whether an intent is stored: if one is, the form
            // stays frozen for a retry with the same data, and if none is, it unlocks. If that
            // check fails too, the form is frozen.
            _state.value = result.fold(
                onSuccess = {
                    current.copy(
                        isSubmitting = false,
                        submitted = true,
                        frozen = true,
                        existingApplyId = it,
                        submittedApplyId = it,
                    )
                },
                onFailure = { error ->
                    if (error is CancellationException) throw error
                    runCatching { coordinator.current(lane, intentOwner) != null }
                        .fold(
                            onSuccess = { recovered ->
                                current.copy(
                                    isSubmitting = false,
                                    error = error.userVisibleMessage("提交结果还未确认，请用原资料恢复申请"),
                                    frozen = recovered,
                                )
                            },
                            onFailure = {
                                current.copy(
                                    isSubmitting = false,
                                    frozen = true,
                                    error = "原申请资料暂时无法恢复，请稍后重试",
                                )
                            },
                        )
                },
            )
        }
    }

    private fun update(block: ActivitySignupState.() -> ActivitySignupState) {
        // Edits are dropped while a submission runs or once the form is frozen, and every accepted
        // edit clears the shown error.
        if (_state.value.isSubmitting || _state.value.frozen) return
        _state.value = _state.value.block().copy(error = null)
    }
}
