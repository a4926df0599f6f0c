package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import java.time.LocalDate

/**
 * now is evaluated once per call and shared by the stats row and every card, so all day counts use
 * the same date. Pass a fixed date for repeatable output.
 */
@Composable
internal fun TripPlanListContent(
    plans: List<TripPlanItem>,
    teamId: Long?,
    onPlanClick: (Long) -> Unit,
    onDelete: (TripPlanItem) -> Unit,
    deletingPlanId: Long? = null,
    onChecklistClick: (Long) -> Unit = {},
    now: LocalDate = LocalDate.now(),
) {
    // === Stats strip + plan cards ===
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no plans, only the empty state is shown, with no stats row.
        if (plans.isEmpty()) {
            item {
                TripPlanListEmptyState()
            }
        } else {
            item {
                TripPlanListStatsRow(
                    stats = TripPlanListPresentation.stats(plans, now),
                )
            }
            // Plan ids are the item keys, so they must be unique: LazyColumn throws on duplicate
            // keys. Delete is offered only where leaderId equals teamId, and never on the plan
            // matching deletingPlanId.
            items(
                items = plans,
                key = { it.id },
            ) { item ->
                TripPlanCard(
                    item = item,
                    canDelete = item.leaderId == teamId && item.id != deletingPlanId,
                    today = now,
                    onDelete = { onDelete(item) },
                    onClick = { onPlanClick(item.id) },
                    onChecklistClick = { onChecklistClick(item.id) },
                )
            }
        }
    }
}

@Composable
private fun TripPlanListStatsRow(stats: TripPlanListStats) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = PtlsElevation.soft, shape = PtlsShapes.large, clip = false)
            .background(color = PtlsColors.surfaceCard, shape = PtlsShapes.large)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlanListStat(
            value = "${stats.planCount}",
            label = "计划",
        )
        PlanListStatDivider()
        // A null nearest-departure count shows a dash.
        PlanListStat(
            value = stats.nearestDepartureDays?.toString() ?: "—",
            label = "距最近出发·天",
        )
        PlanListStatDivider()
        // A null percentage also shows a dash; 40 becomes "40%".
        PlanListStat(
            value = stats.checklistPercent?.let { "$it%" } ?: "—",
            label = "清单进度",
        )
    }
}
