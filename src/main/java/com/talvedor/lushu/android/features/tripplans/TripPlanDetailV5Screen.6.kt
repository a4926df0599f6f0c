package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun DaySummary(item: TripPlanDayItem) {
    val itinerary = item.title.trim()
    val dayLabel = if (itinerary.isBlank() || itinerary.replace(" ", "") == "${item.dayIndex}") {
        "${item.dayIndex}"
    } else {
        "${item.dayIndex}${itinerary.replace(Regex(""), "")}"
    }
    val status = when (item.routeStatus.lowercase()) {
        "ready" -> ""
        "planning" -> ""
        else -> if (item.stops.isEmpty()) "" else ""
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dayLabel,
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                status,
                modifier = Modifier
                    .background(PtlsColors.brandGreenInk.copy(alpha = 0.1f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = PtlsColors.brandGreenInk,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (item.stops.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.surfaceSoft, PtlsShapes.large)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Distance and duration are only shown once the route is ready
                val isReady = item.routeStatus.equals("ready", ignoreCase = true)
                val dist = item.distanceMeters?.takeIf { isReady }?.let { tripPlanDistanceKmText(it) }
                val dur = item.durationSeconds?.takeIf { isReady }?.let { tripPlanDurationHourText(it) }

                val stopCount = item.stops.count { it.status.equals("planned", ignoreCase = true) }
                DetailMetric(this@Row, stopCount.toString(), "")
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(28.dp)
                        .background(PtlsColors.brandGreen.copy(alpha = 0.15f)),
                )
                if (dist != null) {
                    DetailMetric(this@Row, dist, "")
                } else {
                    DetailMetric(this@Row, item.startTime.takeIf { it.isNotBlank() } ?: "", "")
                }
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(28.dp)
                        .background(PtlsColors.brandGreen.copy(alpha = 0.15f)),
                )
                if (dur != null) {
                    DetailMetric(this@Row, dur, "")
                } else {
                    DetailMetric(this@Row, if (isReady) "" else "", "")
                }
            }
        }
    }
}

fun tripPlanDistanceKmText(distanceMeters: Double): String {
    val km = distanceMeters / 1000.0
    if (km % 1.0 == 0.0) return km.roundToInt().toString()
    return String.format(Locale.CHINA, "", km).trimEnd('0').trimEnd(*charArrayOf())
}

fun tripPlanDurationHourText(durationSeconds: Double): String {
    val hours = durationSeconds / 3600.0
    if (hours % 1.0 == 0.0) return "${hours.roundToInt()}"
    return String.format(Locale.CHINA, "", hours).trimEnd('0').trimEnd(*charArrayOf()) + ""
}
