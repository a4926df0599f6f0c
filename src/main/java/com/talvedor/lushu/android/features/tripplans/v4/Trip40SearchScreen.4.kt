package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// Body of the add card: target day, placement choice and the warnings that block or qualify the add.
@Composable
private fun Trip40AddCardContent(
    header: (@Composable () -> Unit)?,
    stop: Trip40Stop,
    dayIndex: Int?,
    plan: Trip40Plan,
    day: Int,
    addAtEnd: MutableState<Boolean>,
    officialConfirmed: Boolean,
    dayFull: Boolean,
    daysOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
    ) {
        header?.invoke()
        Row(
            modifier = Modifier,
        ) {
            // day is zero-based; day 0 shows as 第 1 天.
            Text(
                text = "加到第 ${day + 1} 天",
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            val onChoose = remember { { daysOpen.value = true } }
            Trip40TextButton(onChoose) { Text("换一天") }
        }
        if (stop.coordinateValid && stop.accessible) {
            Text(
                text = if (dayIndex == null) "这一天离它最近，按到路线的距离估算" else "正在看的这一天",
                fontSize = 13.sp,
            )
            // When the best index equals the day's end index, both placements land in the same
            // spot, so the chips are hidden. Hotels never get the choice.
            if (!stop.hotel && Trip40Rules.bestIndex(plan, day, stop) != Trip40Rules.endIndex(plan, day)) {
                // Keyed on the state object, so a different MutableState gets a fresh lambda
                // instead of writing to the old one.
                val onSmartClick = remember(addAtEnd) { { addAtEnd.value = false } }
                FilterChip(
                    selected = !addAtEnd.value,
                    onClick = onSmartClick,
                    label = { Text("按距离插入", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.testTag("trip40_placement_smart").heightIn(min = 44.dp),
                    colors = trip40ChipColors(),
                )
                val onEndClick = remember(addAtEnd) { { addAtEnd.value = true } }
                FilterChip(
                    selected = addAtEnd.value,
                    onClick = onEndClick,
                    label = { Text("加到当天末尾", fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.testTag("trip40_placement_end").heightIn(min = 44.dp),
                    colors = trip40ChipColors(),
                )
            }
            // Reads addAtEnd even when the chips are hidden, so an earlier choice still shapes
            // this text.
            Text(
                text = Trip40Rules.placement(plan, day, stop, addAtEnd.value),
                fontSize = 13.sp,
            )
            // An infinite distance also passes the 100 km test, so the finiteness check keeps the
            // warning off for it; NaN already fails the comparison.
            if (Trip40Rules.distanceToDay(plan, day, stop) > 100.0 && abs(Trip40Rules.distanceToDay(plan, day, stop)).isFinite()) {
                Text(
                    text = "离现在的路线超过 100 公里，确认是你想去的地方",
                    fontSize = 13.sp,
                )
            }
        } else {
            // Inaccessible stops get the unlock message even when their coordinates are also
            // invalid.
            Text(
                text = if (!stop.accessible) "解锁后读取官方位置，再预览插入安排" else "位置待确认，暂不计算插入位置和多开距离",
                fontSize = 13.sp,
            )
        }
        // These warnings show whether or not the location is usable.
        if (!officialConfirmed) Text("行程里部分官方地点待确认，暂时不能再加官方内容", fontSize = 13.sp)
        if (dayFull) Text("第 ${day + 1} 天已满 18 个，先把别的点设为备选", fontSize = 13.sp)
    }
}

// Confirms the add with the chosen day and whether the stop goes to the end of that day.
private fun trip40AddCardConfirm(onAdd: (Int, Boolean) -> Unit, day: Int, addAtEnd: MutableState<Boolean>) {
    // Reads the placement at confirm time, so the latest chip choice is sent.
    onAdd(day, addAtEnd.value)
}
