/*
 * Lists every result a day insertion can report as a sealed set, so a when over it must handle all
 * five cases, three of them carrying data.
 */
package com.talvedor.lushu.android.features.tripplans

sealed interface TripPlanDayInsertOutcome {
    data class Inserted(
        val plan: TripPlanItem,
    ) : TripPlanDayInsertOutcome

    data object DayLimitReached : TripPlanDayInsertOutcome

    data object TemporarilyUnavailable : TripPlanDayInsertOutcome

    data class RevisionConflict(
        val plan: TripPlanItem,
    ) : TripPlanDayInsertOutcome

    data class Failed(
        val message: String,
    ) : TripPlanDayInsertOutcome
}
