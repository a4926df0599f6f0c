/*
 * Draws one card per trip day for a lazy list, looking the day up by index in items and its
 * driving totals in drive at the same index. The two lists must line up index for index, and
 * preview must be non-null before any card is drawn. Tapping the button on a card writes that day
 * into detailDelegate, a state shared with whoever shows the day detail.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 每天的卡。 */
internal class Trip40DayItemContent(
    private val items: List<Trip40Day>,
    private val preview: Trip40Preview?,
    private val drive: List<Trip40Drive>,
    private val detailDelegate: MutableState<Trip40Day?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The same index is reused for drive, so drive must hold at least as many entries as
        // items.
        val day = items[index]
        Surface(
            modifier = Modifier.testTag("trip40_preview_day_$index"),
            shape = RoundedCornerShape(12.dp),
            color = TripCard,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
            ) {
                // The day number is one-based, e.g. index 0 shows as day 1; requireNotNull throws
                // IllegalArgumentException when preview is null.
                Text("第 ${index + 1} 天 · ${Trip40Rules.title(requireNotNull(preview).plan, index)}", fontSize = 17.sp)
                Text(
                    text = if (day.planned.isEmpty() && drive[index].minutes == 0.0 && drive[index].km == 0.0) {
                        if (day.free) "自由活动 · 没有安排要去点" else "这一天还没有安排"
                    } else {
                        "约 ${Trip40Rules.fmtMinutes(drive[index].minutes)} · ${drive[index].km.toInt()} 公里 · ${day.planned.size} 个点"
                    },
                    fontSize = 13.sp,
                )
                // distinct drops repeated source days, e.g. [2, 2, 3] is shown as "2、3".
                if (day.sources.isNotEmpty()) {
                    Text(
                        "来自官方第 ${day.sources.distinct().joinToString("、")} 天",
                        fontSize = 12.sp,
                    )
                }
                // 不是 planned 状态的点数
                val actionCount = day.stops.count { it.status != "planned" }
                if (actionCount > 0) {
                    // Keyed on day, so the click lambda is rebuilt only when the day object
                    // changes.
                    val onClick = remember(day) { { detailDelegate.value = day } }
                    Trip40TextButton(onClick) {
                        Text("${actionCount} 项安排")
                    }
                }
                // The warning appears only when Trip40Rules.tired returns true for this day's
                // drive minutes.
                if (Trip40Rules.tired(drive[index].minutes)) Text("超过 10 小时，偏累", fontSize = 13.sp)
            }
        }
    }
}
