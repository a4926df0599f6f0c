/*
 * Key function that identifies each wizard route by its integer id.
 */
package com.talvedor.lushu.android.features.tripplans

object RouteIdGetter : (TripPlanWizardRoute) -> Any? {
    override fun invoke(route: TripPlanWizardRoute): Any? = route.id
}
