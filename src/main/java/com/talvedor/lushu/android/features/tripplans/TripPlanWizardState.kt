/*
 * Holds one read-only snapshot of a route-picking flow: search keyword, fetched routes and
 * selection, loading and access-check progress with their errors, an optional unlock offer, the
 * ready route and a login request.
 */
package com.talvedor.lushu.android.features.tripplans

/**
 * Every field has a default, so a no-argument instance is idle with no routes, selection, errors
 * or offer; copy() derives changed snapshots.
 */
data class TripPlanWizardState(
    val mode: TripPlanStartMode = TripPlanStartMode.OFFICIAL,
    val keyword: String = "",
    val routes: List<TripPlanWizardRoute> = emptyList(),
    val selectedRouteId: Int? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isCheckingAccess: Boolean = false,
    val accessError: String? = null,
    val unlockOffer: TripPlanUnlockOffer? = null,
    val readyRoute: TripPlanWizardRoute? = null,
    val loginRequested: Boolean = false
)
