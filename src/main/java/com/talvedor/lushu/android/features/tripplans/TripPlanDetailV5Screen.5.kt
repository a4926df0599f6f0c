package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Content of an empty day: a blank hint when the plan has no route,
// otherwise the official recommendations for that day.
@Composable
private fun LazyItemScope.TripPlanItineraryDayContent(
    plan: TripPlanItem,
    state: TripPlanLoadState,
    flag: Boolean,
    onAction: () -> Unit,
    onAddCandidate: (TripPlanDayItem, TripPlanPoiCandidate) -> Unit,
    day: TripPlanDayItem
) {
    if (plan.routeId == null) {
        TripPlanBlankEmptyDayHint()
    } else {
        // The same lambda instance is kept across recompositions until onAddCandidate or day
        // changes. It binds the day so the recommendations only report the candidate.
        val onCandidateClick = remember(onAddCandidate, day) {
            { it: TripPlanPoiCandidate -> onAddCandidate(day, it) }
        }
        EmptyDayOfficialRecommendations(state, flag, onAction, onCandidateClick)
    }
}

/**
 * Pill-shaped chip for one day. The selected chip gets a green gradient and inverse text, the
 * others a flat fill and green ink.
 */
@Composable
private fun DayChip(item: TripPlanDayItem, selected: Boolean, onClick: () -> Unit) {
    val modifier = Modifier
        .background(
            if (selected) {
                Brush.linearGradient(
                    listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain)
                )
            } else {
                // Two identical stops give a flat fill while still passing a Brush, since both
                // branches feed the same background(Brush, shape) call.
                Brush.linearGradient(
                    listOf(Color(388985446), Color(388985446))
                )
            },
            CircleShape
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 15.dp, vertical = 8.dp)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val label = TripPlanCopy.dayLabel(item.dayIndex)
        val textColor = if (selected) PtlsColors.inverseText else PtlsColors.brandGreenInk
        Text(
            text = label,
            color = textColor,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
