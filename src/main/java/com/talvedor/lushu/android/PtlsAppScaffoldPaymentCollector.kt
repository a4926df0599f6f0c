package com.talvedor.lushu.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.talvedor.lushu.android.core.network.userVisibleMessage
import com.talvedor.lushu.android.features.benefits.BenefitViewModel
import com.talvedor.lushu.android.features.commerce.CommerceViewModel
import com.talvedor.lushu.android.features.commerce.isCommerceOrderId
import com.talvedor.lushu.android.features.payment.CommercePaymentConfirmation
import com.talvedor.lushu.android.features.payment.PaymentSuccessTarget
import com.talvedor.lushu.android.features.payment.ReservationPaymentConfirmation
import com.talvedor.lushu.android.features.payment.WeChatPayService
import com.talvedor.lushu.android.features.payment.WeChatPayUiEvent
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.payment.feedback
import com.talvedor.lushu.android.features.payment.shouldShowSuccessSheet
import com.talvedor.lushu.android.features.payment.successTarget
import com.talvedor.lushu.android.ui.components.OperationFeedbackCenter
import com.talvedor.lushu.android.ui.components.OperationFeedbackType

import kotlinx.coroutines.flow.FlowCollector

private class PtlsAppScaffoldPaymentCollector(
    private val paymentViewModel: WeChatPayViewModel,
    private val context: Context,
    private val commercePaymentConfirmationDelegate: MutableState<CommercePaymentConfirmation?>,
    private val reservationPaymentConfirmationDelegate: MutableState<ReservationPaymentConfirmation?>,
    private val currentBenefitsDelegate: State<BenefitViewModel>,
    private val currentCommerceOrderIdDelegate: State<String>,
    private val currentCommerceViewModelDelegate: State<CommerceViewModel>,
    private val paymentRouteRequestIdDelegate: MutableState<Int>,
    private val resolvingPaymentRouteDelegate: MutableState<Boolean>,
    private val paymentRouteErrorDelegate: MutableState<String?>,
    private val paymentSuccessTargetDelegate: MutableState<PaymentSuccessTarget?>,
) : FlowCollector<WeChatPayUiEvent> {
    override suspend fun emit(value: WeChatPayUiEvent) {
        when (value) {
            // The confirmation comes from the view model's current session, not from the event
            // itself.
            WeChatPayUiEvent.ConfirmCommerce -> commercePaymentConfirmationDelegate.value = paymentViewModel.commerceConfirmationForCurrentSession()
            is WeChatPayUiEvent.ConfirmReservation -> reservationPaymentConfirmationDelegate.value = value.confirmation
            is WeChatPayUiEvent.Launch -> {
                // A null token ends handling for this event, so WeChat is not opened and no
                // feedback is shown.
                val token = paymentViewModel.takeLaunchToken(value.params.outOrderNo) ?: return
                WeChatPayService.pay(context, value.params, token)
                    .onSuccess { OperationFeedbackCenter.show("已打开微信支付，付完款回到 App 会自动确认订单结果。", OperationFeedbackType.Warning) }
                    .onFailure { OperationFeedbackCenter.show(it.userVisibleMessage("没能打开微信，请稍后再试。"), OperationFeedbackType.Error) }
            }
            is WeChatPayUiEvent.Message -> OperationFeedbackCenter.show(
                value.text,
                if (value.isError) OperationFeedbackType.Error else OperationFeedbackType.Warning,
            )
            is WeChatPayUiEvent.Verified -> {
                // Results this view model won't show are dropped before any state changes.
                if (!paymentViewModel.canShowVerification(value.result.outOrderNo)) return
                // Benefit v2 results go only to the benefits controller: no order reload, success
                // sheet or toast follows.
                if (value.result.benefitV2) {
                    currentBenefitsDelegate.value.controller.verified(value.result)
                    return
                }
                // Reload the commerce order currently on screen once its payment is verified.
                if (value.result.productType == "04" &&
                    value.result.productId?.isCommerceOrderId() == true &&
                    currentCommerceOrderIdDelegate.value == value.result.productId
                ) {
                    // The non-null assertion holds because isCommerceOrderId() == true above
                    // implies productId was not null.
                    currentCommerceViewModelDelegate.value.controller.loadOrder(value.result.productId!!)
                }
                if (value.result.shouldShowSuccessSheet()) {
                    // Bumping the request id marks a new success-route request, and resetting
                    // resolving and error starts the sheet from a clean state.
                    paymentRouteRequestIdDelegate.value += 1
                    resolvingPaymentRouteDelegate.value = false
                    paymentRouteErrorDelegate.value = null
                    paymentSuccessTargetDelegate.value = value.result.successTarget()
                } else {
                    // Results without a success sheet only show a message, in the tone given by
                    // feedback().
                    OperationFeedbackCenter.show(value.result.message, value.result.feedback().tone)
                }
            }
        }
    }
}
