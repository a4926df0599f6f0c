/*
 * Immutable candidate state whose defaults give a closed, idle, empty list with no selection, busy
 * id or error, in Official mode.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanCandidateUiState(
    val isOpen: Boolean = false,
    val isLoading: Boolean = false,
    val candidates: List<TripPlanPoiCandidate> = emptyList(),
    val selectedId: String? = null,
    val busyId: String? = null,
    val errorText: String? = null,
    val mode: TripPlanCandidateMode = TripPlanCandidateMode.Official,
)
