package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// Empty-day block that lists official recommendations, showing a loading spinner, a failure
// message with a retry button, or up to three candidate places that can be added to the day.
@Composable
private fun EmptyDayOfficialRecommendations(
    state: TripPlanLoadState<List<TripPlanPoiCandidate>>?,
    isBusy: Boolean,
    onRetry: () -> Unit,
    onAdd: (TripPlanPoiCandidate) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.brandGreen.copy(alpha = 0.08f), PtlsShapes.large)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = "不知道去哪？官方推荐帮你起步",
                color = PtlsColors.brandGreen,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "推荐内容来自官方实地采集的点位，加入后可继续规划当天路线。",
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
        Text(
            text = "官方推荐周边",
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        when (state) {
            // A null state shows the same spinner as Loading, so the block shows a spinner before
            // any load has been started.
            null, TripPlanLoadState.Loading -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(color = PtlsColors.brandGreen)
                }
            }
            is TripPlanLoadState.Failed -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(state.message, color = PtlsColors.secondaryText, fontSize = 12.5.sp)
                    TextButton(onClick = onRetry) { Text("重试") }
                }
            }
            is TripPlanLoadState.Loaded -> {
                // Already-planned places are dropped before take(3), so up to three addable places
                // still show. For example, if five are loaded and the first two are already in the
                // plan, the third to fifth are shown.
                val candidates = state.value
                    .filter { !it.isAlreadyInPlan }
                    .take(3)
                // This is reached both when nothing was loaded and when every loaded place is
                // already in the plan.
                if (candidates.isEmpty()) {
                    Text(
                        text = "当前没有可加入的官方推荐，可在当天地图中搜索附近地点。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                            .padding(13.dp),
                        color = PtlsColors.secondaryText,
                        fontSize = 12.5.sp,
                    )
                } else {
                    candidates.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight makes the text column take the remaining width, so the
                            // add button keeps its size and long titles are cut off with an
                            // ellipsis.
                            Column(
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    text = candidate.title,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Blank parts are dropped before joining, so no stray separator
                                // appears. For example, type "A" with a blank address gives "A";
                                // type "A" with address "B" gives "A · B".
                                val meta = listOf(candidate.poiType, candidate.address)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ")
                                // If both type and address are blank, the second line is left out
                                // instead of showing an empty row.
                                if (meta.isNotBlank()) {
                                    Text(
                                        text = meta,
                                        color = PtlsColors.tertiaryText,
                                        fontSize = 11.5.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Add buttons are disabled while isBusy is true. The retry button
                            // above is not gated by isBusy.
                            TextButton(onClick = { onAdd(candidate) }, enabled = !isBusy) {
                                Text("加入")
                            }
                        }
                    }
                }
            }
        }
    }
}
