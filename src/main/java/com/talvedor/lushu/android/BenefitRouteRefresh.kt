/*
 * Callable refresh for one product's benefit: each call reads the latest BenefitUiState, then
 * reloads gift or hotel status according to the policy's method.
 */
package com.talvedor.lushu.android

import androidx.compose.runtime.State

import com.talvedor.lushu.android.features.benefits.BenefitMethod
import com.talvedor.lushu.android.features.benefits.BenefitUiState
import com.talvedor.lushu.android.features.gifting.GiftViewModel
import com.talvedor.lushu.android.features.routedetail.hz.HzBookingViewModel

private class BenefitRouteRefresh(
    private val id: Int,
    private val giftViewModel: GiftViewModel,
    private val hotel: HzBookingViewModel,
    private val benefitStateDelegate: State<BenefitUiState>,
) : () -> Unit {
    /**
     * Read through on each access, so invoke sees the current state rather than a copy taken at
     * construction.
     */
    private val benefitUiState: BenefitUiState
        get() = benefitStateDelegate.value

    override fun invoke() {
        val product = benefitUiState.product ?: return
        // Null eligibility counts as not eligible, so nothing is refreshed.
        if (product.id != id || benefitUiState.eligibility?.eligible != true) return
        when (benefitUiState.product?.policy?.method) {
            BenefitMethod.ROUTE_GIFT -> giftViewModel.loadAnnual(true)
            BenefitMethod.HUAZHU -> hotel.refreshExistingStatus()
            else -> Unit
        }
    }
}
