/*
 * Wraps the view model's unlock-offer dismissal as a no-argument callback.
 */
package com.talvedor.lushu.android.features.tripplans

class DismissUnlockOfferAction(
    private val viewModel: TripPlanWizardViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUnlockOffer()
    }
}
