package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvedor.lushu.android.ui.components.GuideAnchors
import com.talvedor.lushu.android.ui.components.guideAnchor

/**
 * Renders the row at index; items[index] throws when out of range.
 */
private class TripPlanCandidateSheetItemContent(
    private val items: List<TripPlanPoiCandidate>,
    private val guideAnchors: GuideAnchors?,
    private val state: TripPlanCandidateUiState,
    private val controlsEnabled: Boolean,
    private val existingStops: List<TripPlanStop>,
    private val onSelect: (TripPlanPoiCandidate) -> Unit,
    private val onAdd: (TripPlanPoiCandidate) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val candidate = items[index]
        // Only the first candidate already in the plan carries the guide anchor.
        val anchoredModifier = if (guideAnchors != null && candidate.isAlreadyInPlan && state.candidates.first { it.isAlreadyInPlan }.id == candidate.id) {
            Modifier.guideAnchor(guideAnchors, "trip-plan-arranged-poi")
        } else {
            Modifier
        }
        // A null distance leaves the row without a label.
        val distanceLabel = nearestStopDistanceMeters(
            candidate.latitude,
            candidate.longitude,
            existingStops,
        )?.let(::nearestStopLabel)
        // Selection and busy flags match by id, so duplicate ids would mark several rows.
        CandidateRow(
            anchoredModifier,
            candidate,
            candidate.id == state.selectedId,
            controlsEnabled,
            state.busyId == candidate.id,
            distanceLabel,
            { onSelect(candidate) },
            { onAdd(candidate) },
        )
    }
}
