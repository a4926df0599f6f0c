/*
 * Three possible gate outcomes; only a blocked result carries the unlock offer to show.
 */
package com.talvedor.lushu.android.features.tripplans

sealed interface TripPlanWizardGateDecision {
    data object Granted : TripPlanWizardGateDecision

    data object LoginRequired : TripPlanWizardGateDecision

    data class Blocked(
        val offer: TripPlanUnlockOffer,
    ) : TripPlanWizardGateDecision
}
