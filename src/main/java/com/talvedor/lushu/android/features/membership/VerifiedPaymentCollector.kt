/*
 * Collects payment UI events and, when a payment is verified, reloads the membership and product
 * data. All other event types are ignored.
 */
package com.talvedor.lushu.android.features.membership

import com.talvedor.lushu.android.features.payment.WeChatPayUiEvent
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.payment.shouldShowSuccessSheet
import kotlinx.coroutines.flow.FlowCollector

internal class VerifiedPaymentCollector(
    private val paymentViewModel: WeChatPayViewModel,
    private val viewModel: MembershipViewModel,
    private val isSignedIn: Boolean,
) : FlowCollector<WeChatPayUiEvent> {
    override suspend fun emit(value: WeChatPayUiEvent) {
        when (value) {
            is WeChatPayUiEvent.Verified -> {
                // Both checks must pass: the payment view model must allow showing verification
                // for this order number, and the result must call for a success sheet.
                if (paymentViewModel.canShowVerification(value.result.outOrderNo) &&
                    value.result.shouldShowSuccessSheet()
                ) {
                    viewModel.loadMembership(isSignedIn)
                    viewModel.loadProduct()
                }
            }
            else -> {}
        }
    }
}
