/*
 * Holds a loading flag and an optional error message for checklist sync.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanChecklistSyncState(
    val isLoading: Boolean = false,
    val error: String? = null,
)
