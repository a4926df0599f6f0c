/*
 * Declares a closed set of four actions for adding a route to a trip plan.
 */
package com.talvedor.lushu.android.features.routedetail

enum class AddToTripPlanAction {
    Login,
    CreatePlan,
    RefreshEntitlement,
    ShowUnlockHint
}
