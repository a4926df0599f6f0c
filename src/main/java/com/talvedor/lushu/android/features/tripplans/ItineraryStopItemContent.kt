package com.talvedor.lushu.android.features.tripplans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one stop row of the selected day in the itinerary list. */
internal class ItineraryStopItemContent(
        private val items: List<TripPlanStopItem>,
        private val endpointBadges: Map<String, String>,
        private val selectedDay: TripPlanDayItem,
        private val legsByDestination: Map<String, TripPlanPolyline.RouteLeg?>,
        private val mutationBusy: Boolean,
        private val plan: TripPlanItem,
        private val onMoveStop: (TripPlanStopItem, TripPlanDayItem) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        val endpointBadge = endpointBadges[item.id]
        // Stops without an endpoint badge are labelled with their 1-based position in the day
        val order = endpointBadge ?: (selectedDay.stops.indexOf(item) + 1).toString()
        // No leg label when there is no entry for this stop or the entry is null.
        val leg = legsByDestination[item.id]?.let { routeLeg ->
            TripPlanLegPresentation.label(routeLeg)
        }
        // All moves are disabled while a mutation is in progress.
        val canMove = !mutationBusy
        // Moving to another day needs a second day and a stop that is already persisted (numeric id)
        val canMoveToOtherDay = (plan.days.any { it.id != selectedDay.id } && item.id.toLongOrNull() != null)
        // Keyed on all three inputs so the row keeps the same callback until one changes.
        val onMove = remember(onMoveStop, selectedDay, item) { { onMoveStop(item, selectedDay) } }
        StopSummaryRow(item, order, leg, canMove, canMoveToOtherDay, onMove)
    }
}
