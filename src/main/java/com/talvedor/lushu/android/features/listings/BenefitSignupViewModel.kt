/*
 * Holds the state of a benefit signup form and sends the application, using a coordinator that
 * stores each submission's payload per lane and per account so an unconfirmed submission can be
 * restored. `load` picks the lane from the benefit id and restores any stored application, filling
 * the form from its payload and freezing it. The `update*` methods edit the form only while it is
 * neither submitting nor frozen. `submit` checks the input, confirms the purchase route, then
 * sends through the coordinator and publishes the result to `state`. `startAnother` and
 * `consumeSubmission` reset the form or clear a reported result.
 */
package com.talvedor.lushu.android.features.listings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.ApiClient
import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.commerce.CommerceRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class BenefitSignupViewModel(application: Application) : AndroidViewModel(application) {
    private val tokens = TokenStore.shared(application)
    /**
     * Created lazily. The lambda reports whether the given owner matches the `signupOwner` of the
     * token stored at the time of the call.
     */
    private val coordinator by lazy {
        SignupSubmissionCoordinator(
            SignupIntentStore(application),
            { owner -> tokens.readToken()?.let(::signupOwner) == owner },
        )
    }
    private val _state = MutableStateFlow(BenefitSignupState())
    val state: StateFlow<BenefitSignupState> = _state
    /**
     * Empty until `load` runs; `submit` and `startAnother` pass it to the coordinator as it
     * stands.
     */
    private var lane = ""

    fun load(benefitId: Long) {
        val nextLane = "04:$benefitId"
        // Calling again with the same benefit id changes nothing, so form edits are kept.
        if (lane == nextLane) return
        lane = nextLane
        val token = tokens.readToken() ?: return
        // A stored application fills every field from its payload and freezes the form. A read
        // failure also freezes the form, which blocks edits.
        runCatching { coordinator.current(lane, signupOwner(token)) }.fold(
            onSuccess = { restored ->
                if (restored == null) return@fold
                _state.value = BenefitSignupState(
                    name = JsonUtils.string(restored.payload, "name").orEmpty(),
                    phone = JsonUtils.string(restored.payload, "phone").orEmpty(),
                    address = JsonUtils.string(restored.payload, "address").orEmpty(),
                    remark = JsonUtils.string(restored.payload, "remark").orEmpty(),
                    quantity = JsonUtils.string(restored.payload, "num")?.toIntOrNull() ?: 0,
                    quantityInput = JsonUtils.string(restored.payload, "num").orEmpty(),
                    existingApplyId = restored.applyId,
                    frozen = true,
                )
            },
            onFailure = {
                _state.value = _state.value.copy(frozen = true, error = "原申请资料暂时无法恢复，请稍后重试")
            },
        )
    }

    /**
     * Each setter caps its length, so for example 35 typed characters of name keep only the first
     * 30.
     */
    fun updateName(value: String) = update { it.copy(name = value.take(30)) }
    fun updatePhone(value: String) = update { it.copy(phone = value.filter(Char::isDigit).take(11)) }
    fun updateAddress(value: String) = update { it.copy(address = value.take(200)) }
    fun updateRemark(value: String) = update { it.copy(remark = value.take(200)) }
    /**
     * Up to 10 digits are kept, but `toIntOrNull` returns null above `Int.MAX_VALUE`. For example
     * "9999999999" keeps that text but sets quantity 0, which submit then rejects.
     */
    fun updateQuantity(value: String) = update { old ->
        val digits = value.filter(Char::isDigit).take(10)
        old.copy(quantityInput = digits, quantity = digits.toIntOrNull() ?: 0)
    }

    /**
     * On success the state goes back to defaults, which unfreezes the form and clears it.
     */
    fun startAnother() {
        val token = tokens.readToken() ?: return
        runCatching { coordinator.startAnother(lane, signupOwner(token)) }
            .onSuccess { _state.value = BenefitSignupState() }
            .onFailure { error -> _state.value = _state.value.copy(error = error.userVisibleMessage("暂时无法新建申请")) }
    }

    fun submit(benefitId: Long, benefitTitle: String) {
        val current = _state.value
        if (current.isSubmitting) return
        val token = tokens.readToken() ?: return
        // Only tokens with the "APP_" prefix can submit; any other token returns with no message.
        val appToken = token.takeIf { it.startsWith("APP_") } ?: return
        val owner = signupOwner(token)
        val restored = runCatching { coordinator.current(lane, owner) }.getOrElse {
            _state.value = current.copy(error = "原申请资料暂时无法恢复，请稍后重试")
            return
        }
        // A stored application that already has an id is shown as submitted without a new request.
        restored?.applyId?.let {
            _state.value = current.copy(submittedOrderId = it)
            return
        }
        val input = BenefitSignupInput(
            benefitId = benefitId,
            benefitTitle = benefitTitle,
            name = current.name,
            phone = current.phone,
            address = current.address,
            remark = current.remark,
            quantity = current.quantity,
        )
        // A restored application keeps its original payload and skips validation.
        if (restored == null) {
            val error = when {
                benefitId <= 0L -> "福利信息有误，请返回详情页重试"
                current.name.isBlank() -> "请输入联系人姓名"
                // Requires 11 digits that start with 1; `updatePhone` already limits input to 11
                // digits.
                !Regex("^1\\d{10}$").matches(current.phone) -> "请输入正确的11位手机号"
                current.quantity <= 0 -> "请填写有效的正整数数量"
                else -> null
            }
            if (error != null) {
                _state.value = current.copy(error = error)
                return
            }
        }
        // A restored submission resends its stored payload rather than the current fields.
        val payload = restored?.payload ?: benefitV2Payload(input)
        _state.value = current.copy(isSubmitting = true, error = null)
        viewModelScope.launch {
            val result = runCatching {
                // `purchaseRoute` takes an Int, so an id such as 3_000_000_000 fails here instead
                // of being truncated by `toInt`.
                require(benefitId in 1L..Int.MAX_VALUE) { "福利信息有误，请返回重试" }
                CommerceRepository(getApplication(), currentToken = { tokens.readToken() }, capturedToken = appToken)
                    .purchaseRoute(benefitId.toInt())
                    .requireLegacy()
                coordinator.submit(lane, owner, payload) { stablePayload ->
                    ApiClient.mutationService(getApplication())
                        .submitPartnerApplication(stablePayload, ExplicitAuthToken(appToken))
                }
            }
            // Drop the outcome if the signed-in account changed meanwhile.
            if (tokens.readToken() != appToken) return@launch
            // Cancellation is rethrown so the coroutine stops instead of showing it as a submit
            // error.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            _state.value = result.fold(
                onSuccess = { resultId ->
                    current.copy(isSubmitting = false, submittedOrderId = resultId, existingApplyId = resultId, frozen = true)
                },
                onFailure = { error ->
                    val stillOpen = runCatching { coordinator.current(lane, owner) != null }.getOrElse {
                        // Sets the state directly and leaves the coroutine, so the outer
                        // assignment from `fold` never runs.
                        _state.value = current.copy(
                            isSubmitting = false,
                            frozen = true,
                            error = "原申请资料暂时无法恢复，请稍后重试",
                        )
                        return@launch
                    }
                    current.copy(
                        isSubmitting = false,
                        frozen = stillOpen,
                        error = error.userVisibleMessage("提交结果还未确认，请用原资料恢复申请"),
                    )
                },
            )
        }
    }

    /**
     * Clears the reported id so collectors of `state` do not see the same result again.
     */
    fun consumeSubmission() {
        _state.value = _state.value.copy(submittedOrderId = null)
    }

    private inline fun update(block: (BenefitSignupState) -> BenefitSignupState) {
        // Edits are ignored while submitting or frozen. Every accepted edit clears the current
        // error.
        if (_state.value.isSubmitting || _state.value.frozen) return
        _state.value = block(_state.value).copy(error = null)
    }
}
