package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.elevation.DayMapElevationCard
import com.talvedor.lushu.android.features.routedetail.elevation.ElevationProfileChart
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationPoint
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationSelection
import com.talvedor.lushu.android.features.routedetail.elevation.elevationStatsRowText

// Draws the elevation card of a journey day: its header row, and the chart,
// empty or failed state below it.
@Composable
fun DayMapElevationCard(
    dayIndex: Int,
    dayLabelPrefix: String = "天",
    card: DayMapElevationCard,
    palette: JourneyMapPalette,
    onCollapse: () -> Unit,
    onRetry: (RouteElevationSelection) -> Unit,
    onCursorChange: (RouteElevationPoint?) -> Unit = {},
) {
    // The test tag is how lookups find this card.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp)
                .testTag("journey_elevation_card"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the spare width and pushes the collapse link to the
            // row's end. With dayIndex 3 and the default prefix this reads "第 3 天海拔".
            Text(
                text = "第 $dayIndex $dayLabelPrefix海拔",
                fontSize = 15.sp,
                color = palette.bodyText,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Clickable comes before padding, so the 12dp start gap also counts as part of the
            // collapse tap target.
            Text(
                text = "收起 ›",
                fontSize = 13.sp,
                color = palette.accent,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .clickable(onClick = onCollapse)
                        .padding(start = 12.dp),
            )
        }
        when (card) {
            is DayMapElevationCard.Chart -> {
                Text(
                    text = elevationStatsRowText(card.profile.summary),
                    fontSize = 12.sp,
                    color = palette.secondaryText,
                )
                // Cursor moves go to onCursorChange, whose default ignores them.
                ElevationProfileChart(
                    profile = card.profile,
                    gridColor = palette.border,
                    badgeSurfaceColor = palette.raisedSurface,
                    onCursorChange = onCursorChange,
                )
            }
            // Degrade shows a fixed message with no retry action, unlike Failed.
            DayMapElevationCard.Degrade -> {
                Text(
                    text = "这天暂无海拔数据",
                    fontSize = 13.sp,
                    color = palette.secondaryText,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
            is DayMapElevationCard.Failed -> {
                // Padding sits outside clickable, so only the text, not its 12dp vertical margin,
                // takes the tap. The retry hands back the selection that failed.
                Text(
                    text = "海拔没加载出来 · 点击重试",
                    fontSize = 13.sp,
                    color = palette.accent,
                    modifier =
                        Modifier
                            .padding(vertical = 12.dp)
                            .clickable { onRetry(card.selection) },
                )
            }
        }
    }
}
