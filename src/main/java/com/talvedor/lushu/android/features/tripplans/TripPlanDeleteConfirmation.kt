/*
 * Holds a day's id, position and stop count while a delete awaits confirmation.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanDeleteConfirmation(
    val dayId: Long,
    val dayIndex: Int,
    val stopCount: Int,
)
