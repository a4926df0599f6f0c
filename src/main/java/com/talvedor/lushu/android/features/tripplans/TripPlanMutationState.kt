/*
 * Immutable state for trip plan mutations; every field defaults to null.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanMutationState(
    val busyKey: String? = null,
    val message: String? = null,
    val deleteConfirmation: TripPlanDeleteConfirmation? = null,
)
