/*
 * Renders one day row of a trip plan: a numbered badge, the title and source labels, a summary
 * line, up to two issues and a routing indicator. The summary comes from local rules without a
 * live session, shows a draft placeholder while unsaved edits differ from the synced plan, and
 * otherwise uses synced metrics.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Trip40DayCard(
    i: Int,
    day: Trip40Day,
    road: Trip40RoadState,
    session: Trip40LiveSession?,
    sync: Trip40SyncState?,
    issues: List<Trip40Issue>,
    planState: MutableState<Trip40Plan>,
    localDraftState: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Badge shows the 1-based day number; the colour repeats every five days, so TripDayColors
        // needs at least five entries.
        Text((i + 1).toString(), Modifier.background(TripDayColors[i % 5], RoundedCornerShape(8.dp)).padding(10.dp), color = Color.White, fontSize = 17.sp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(Trip40Rules.title(planState.value, i), fontSize = 15.sp)
            Trip40SourceLabels(day)
            // Drive totals come from the current plan plus real road data; only the no-session
            // branch uses them.
            val drive = Trip40Rules.drive(planState.value, i, road.real)
            val line = if (session == null) {
                "约 ${Trip40Rules.fmtMinutes(drive.minutes)} · ${drive.km.toInt()} 公里 · ${day.planned.size} 个点"
            } else if (localDraftState.value && planState.value != sync?.plan) {
                "草稿预览 · 指标待保存后更新"
            } else {
                Trip40MetricPresentation.day(planState.value, i, sync?.metrics?.get(day.id), road.real[day.id])
            }
            Text(line, fontSize = 13.sp)
            // Keeps this day's issues in list order, at most two; block-level ones get a leading
            // mark.
            issues.filter { it.day == i }.take(2).forEach { Text((if (it.level == "block") "! " else "") + it.text, fontSize = 12.sp) }
            if (road.computing.contains(day.id)) Text("在算路线", fontSize = 12.sp)
        }
    }
}
