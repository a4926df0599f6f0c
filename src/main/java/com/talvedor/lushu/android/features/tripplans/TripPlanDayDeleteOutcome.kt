/*
 * Lists every result a day deletion can report as a sealed set, so a when over it must handle all
 * five cases.
 */
package com.talvedor.lushu.android.features.tripplans

sealed interface TripPlanDayDeleteOutcome {
    data class Deleted(
        val plan: TripPlanItem,
    ) : TripPlanDayDeleteOutcome

    data object LastDay : TripPlanDayDeleteOutcome

    data class NeedsConfirmation(
        val confirmation: TripPlanDeleteConfirmation,
    ) : TripPlanDayDeleteOutcome

    /**
     * Unlike LastDay, this case carries a plan with the conflict.
     */
    data class RevisionConflict(
        val plan: TripPlanItem,
    ) : TripPlanDayDeleteOutcome

    data class Failed(
        val message: String,
    ) : TripPlanDayDeleteOutcome
}
