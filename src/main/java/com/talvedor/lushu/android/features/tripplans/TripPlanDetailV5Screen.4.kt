package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Itinerary tab: the horizontal day strip with its add-day chip, the quota notice, and the
// selected day's summary, stops and action buttons.
@Composable
fun TripPlanItineraryTab(
    plan: TripPlanItem,
    selectedDay: TripPlanDayItem?,
    dayLegs: List<TripPlanPolyline.RouteLeg>,
    isMutatingDays: Boolean,
    quota: TripPlanQuota?,
    onSelectDay: (TripPlanDayItem) -> Unit,
    onAddDay: () -> Unit,
    onViewMap: (TripPlanDayItem) -> Unit,
    onPlanDay: (TripPlanDayItem) -> Unit,
    candidates: TripPlanLoadState<List<TripPlanPoiCandidate>>,
    onRetryCandidates: () -> Unit,
    onAddCandidate: (TripPlanDayItem, TripPlanPoiCandidate) -> Unit,
    onMoveStop: (TripPlanDayItem, TripPlanStopItem) -> Unit,
    onLearnMoreMembership: () -> Unit
) {
    // Limited only when a quota exists, applies, and forbids another day. A null quota or one with
    // quotaApplied false never limits.
    val addDayLimited = quota?.quotaApplied == true && !quota.canAddDay
    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selection is matched by id, not by instance, so a reloaded day object still shows as
            // selected.
            for (day in plan.days) {
                DayChip(
                    item = day,
                    selected = selectedDay != null && day.id == selectedDay.id,
                    onClick = { onSelectDay(day) }
                )
            }
            // Only the icon and text grey out when limited; the dashed outline keeps the brand
            // color.
            val addDayTint = if (addDayLimited) PtlsColors.tertiaryText else PtlsColors.brandGreenInk
            // Clicks are blocked while days are being changed or the limit is reached, so a second
            // add cannot start during a pending one.
            Row(
                modifier = Modifier
                    .drawBehind {
                        // Dashed pill outline around the add-day chip
                        drawRoundRect(
                            color = PtlsColors.brandGreenInk.copy(alpha = 0.45f),
                            cornerRadius = CornerRadius(size.height / 2f),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                                )
                            )
                        )
                    }
                    .clip(CircleShape)
                    .clickable(
                        enabled = !isMutatingDays && !addDayLimited,
                        onClick = onAddDay
                    )
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = addDayTint)
                Text(
                    text = when {
                        // The in-progress label wins over the limit label while a day change is
                        // running.
                        isMutatingDays -> "处理中"
                        addDayLimited -> "已达上限"
                        else -> "加一天"
                    },
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = addDayTint
                )
            }
        }
        val maxDays = quota?.maxDays
        // The lock notice needs a day count. When limited without maxDays, only the chip label
        // signals the limit.
        if (addDayLimited && maxDays != null) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 4.dp)
            ) {
                TripPlanBlankQuotaLockNotice(
                    dayLimit = maxDays,
                    tier = quota?.tier,
                    onLearnMore = onLearnMoreMembership
                )
            }
        }
        // With no selected day there is only a centered message filling the leftover height, and
        // no action bar.
        if (selectedDay == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text("还没有行程，请先点「加一天」", color = PtlsColors.secondaryText)
            }
        } else {
            // Both lookups are built once per recomposition, outside the lazy list, and looked up
            // by stop id per row.
            val legByDestination = TripPlanLegPresentation.byDestination(selectedDay, dayLegs)
            val endpointBadges = TripPlanLegPresentation.endpointBadges(selectedDay, legByDestination)
            // Weight 1 lets the list take the remaining height, keeping the action bar below
            // pinned at the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    DaySummary(selectedDay)
                }
                // An empty day shows a planning prompt plus candidates; a chosen candidate is
                // added to the selected day.
                if (selectedDay.stops.isEmpty()) {
                    item {
                        BasicEmptyDay(onClick = { onPlanDay(selectedDay) })
                    }
                    item {
                        CandidateSection(
                            plan = plan,
                            candidates = candidates,
                            isMutatingDays = isMutatingDays,
                            onRetry = onRetryCandidates,
                            onAddCandidate = { candidate ->
                                onAddCandidate(selectedDay, candidate)
                            }
                        )
                    }
                } else {
                    // Stops are shown by their order field. The index passed to StopRow is the
                    // position in this sorted list, so the first stop gets 0 whatever its order
                    // value is.
                    val sortedStops = selectedDay.stops.sortedBy { it.order }
                    // Keys are stop ids, so ids must be unique within a day; LazyColumn rejects
                    // duplicate keys.
                    items(sortedStops, key = { it.id }) { stop ->
                        val index = sortedStops.indexOf(stop)
                        val endpointBadge = endpointBadges[stop.id]
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The first stop has no incoming leg, so only later stops get a
                            // separator or leg row above them.
                            if (index > 0) {
                                val previousStop = sortedStops[index - 1]
                                // The leg may be null when no leg ends at this stop; RouteLegRow
                                // is still shown in that case.
                                val leg = legByDestination.get(stop.id)
                                // When the previous stop and this stop are the two ends of the
                                // same endpoint badge, a short cluster separator replaces the
                                // route leg row.
                                val isClusterAdjacency = endpointBadge?.fromId == previousStop.id &&
                                    endpointBadge.toId == stop.id
                                if (isClusterAdjacency) {
                                    ClusterShortStepSeparator()
                                } else {
                                    RouteLegRow(
                                        previousStop = previousStop,
                                        stop = stop,
                                        leg = leg,
                                        endpointBadge = endpointBadge
                                    )
                                }
                            }
                            StopRow(
                                stop = stop,
                                index = index,
                                dayId = selectedDay.id,
                                isMutatingDays = isMutatingDays,
                                clusterLabel = endpointBadge?.label,
                                onMoveStop = { onMoveStop(selectedDay, stop) }
                            )
                        }
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // An empty day offers only planning. Otherwise map and plan buttons share the
                // width 1 : 1.25.
                if (selectedDay.stops.isEmpty()) {
                    PtlsPrimaryButton(
                        title = "去加点填满这一天",
                        modifier = Modifier.weight(1f),
                        icon = PtlsFinalIcon.Plus,
                        onClick = { onPlanDay(selectedDay) }
                    )
                } else {
                    PtlsSecondaryButton(
                        title = "看地图",
                        modifier = Modifier.weight(1f),
                        icon = PtlsFinalIcon.Map,
                        onClick = { onViewMap(selectedDay) }
                    )
                    PtlsPrimaryButton(
                        title = "规划这一天",
                        modifier = Modifier.weight(1.25f),
                        icon = PtlsFinalIcon.Plan,
                        onClick = { onPlanDay(selectedDay) }
                    )
                }
            }
        }
    }
}
