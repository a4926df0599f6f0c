/*
 * Listens to payment events and resumes the trip plan wizard once a payment is verified. It reads
 * the wizard's state at the moment the event arrives rather than capturing it earlier.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.features.payment.WeChatPayUiEvent
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.features.payment.shouldShowSuccessSheet

import kotlinx.coroutines.flow.FlowCollector

class TripPlanWizardPaymentCollector(
    private val paymentViewModel: WeChatPayViewModel,
    private val viewModel: TripPlanWizardViewModel,
) : FlowCollector<WeChatPayUiEvent> {
    // After a verified payment, continue the wizard with the route that was selected when the offer was shown.
    override suspend fun emit(value: WeChatPayUiEvent) {
        if (value is WeChatPayUiEvent.Verified &&
            paymentViewModel.canShowVerification(value.result.outOrderNo) &&
            value.result.shouldShowSuccessSheet()
        ) {
            val state = viewModel.state.value
            // With no offer showing, the wizard is not waiting on this payment, so the event is
            // ignored.
            if (state.unlockOffer != null) {
                val route = state.routes.firstOrNull { it.id == state.selectedRouteId }
                // If the selected id matches no loaded route, the wizard stays where it is.
                if (route != null) {
                    viewModel.requestNext(route)
                }
            }
        }
    }
}
