/*
 * Shows a dialog for picking another day of a trip plan to move a stop onto. It lists every day
 * except the current one in dayIndex order, and each row shows a computed date label, the day's
 * title and its stop count. Tapping a row passes that day to onSelectDay but does not close the
 * dialog, so the caller decides when to dismiss. The single button and outside dismissal both call
 * onDismiss, and tripPlanMoveDayDateLabel builds each row's date text from the plan's start date
 * string.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import java.time.LocalDate

@Composable
fun TripPlanMoveStopDayDialog(
    stopTitle: String,
    planStartDate: String,
    days: List<TripPlanDayItem>,
    currentDayId: Long,
    onDismiss: () -> Unit,
    onSelectDay: (TripPlanDayItem) -> Unit,
) {
    // Filtering by id removes every entry sharing the current day's id, and sorting by dayIndex
    // keeps calendar order whatever order the caller's list uses.
    val targetDays = days
        .filterNot { it.id == currentDayId }
        .sortedBy { it.dayIndex }

    // The confirmButton slot holds only the cancel action; choosing a day happens by tapping a
    // row, not through a confirm step.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = PtlsColors.surfaceCard,
        title = { Text("移动到哪一天？") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "“$stopTitle”将从这一天移出。选好新的一天后，原来那天和新的那天的路线都需要重新生成。",
                    color = PtlsColors.secondaryText,
                    fontSize = 13.sp,
                )
                Text("选一天", color = PtlsColors.bodyText, fontWeight = FontWeight.Bold)
                // Height is capped at 340dp with scrolling, so a plan with many days cannot push
                // the dialog past the screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 340.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Because clickable comes before padding, the padded area is part of the tap
                    // target.
                    targetDays.forEach { day ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PtlsColors.surfaceSoft, RoundedCornerShape(10.dp))
                                .clickable { onSelectDay(day) }
                                .padding(horizontal = 12.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Weight 1 gives the text column the leftover width, keeping the stop
                            // count pinned at the row's end and letting long titles ellipsize.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    tripPlanMoveDayDateLabel(planStartDate, day.dayIndex),
                                    color = PtlsColors.brandGreen,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    day.title,
                                    color = PtlsColors.secondaryText,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Text("${day.stops.size} 个点", color = PtlsColors.tertiaryText, fontSize = 12.sp)
                        }
                    }
                    // The list is empty when days holds only the current day or nothing, so a note
                    // replaces a blank area.
                    if (targetDays.isEmpty()) {
                        Text("这个计划没有其他天", color = PtlsColors.secondaryText)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
    )
}

fun tripPlanMoveDayDateLabel(planStartDate: String, dayIndex: Int): String {
    // dayIndex is treated as 1-based; zero or negative values clamp to 1 and show the start date.
    val safeDayIndex = dayIndex.coerceAtLeast(1)
    val dayLabel = TripPlanCopy.dayLabel(safeDayIndex)
    // When parsing yields null, the label falls back to the day label alone, with no date.
    val startDate: LocalDate = TripPlanDatePolicy.parse(planStartDate) ?: return dayLabel
    // For dayIndex 3, two days are added to the start date.
    val date = startDate.plusDays((safeDayIndex - 1).toLong())
    return "${TripPlanDatePolicy.shortDisplayText(date)} · $dayLabel"
}
