/*
 * Decides whether the trip plan wizard may open by turning an access state into a gate decision.
 * The guide, route and price arguments are used only to build the unlock offer shown to a blocked
 * user.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.features.routedetail.access.RouteTripPlanAccessPolicy

object TripPlanWizardGate {
    fun decide(
        accessState: RouteAccessState,
        guideId: Int,
        payRouteId: Int,
        priceText: String,
        memberPriceText: String?,
    ): TripPlanWizardGateDecision {
        // The policy is checked first, so a permitted user is granted even when not signed in.
        if (RouteTripPlanAccessPolicy.from(accessState).canCreate) {
            return TripPlanWizardGateDecision.Granted
        }
        return if (!accessState.isSignedIn) {
            TripPlanWizardGateDecision.LoginRequired
        } else {
            TripPlanWizardGateDecision.Blocked(
                TripPlanUnlockOffer(
                    guideId = guideId,
                    payRouteId = payRouteId,
                    priceText = priceText,
                    memberPriceText = memberPriceText,
                ),
            )
        }
    }
}
