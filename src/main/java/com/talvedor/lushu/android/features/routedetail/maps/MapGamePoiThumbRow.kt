/*
 * Shows a route's points of interest as a horizontally scrolling row of numbered compact cards,
 * and provides a full-size box that centers any content. Each card's subtitle comes from the
 * point's category, and clicks report the point's id.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

/**
 * 横向滚动的景点缩略卡片行；点击卡片通过 [onPoiClick] 回传景点 id。
 * 字体缩放 ≥ 1.2 时卡片使用紧凑排版。
 */
@Composable
internal fun MapGamePoiThumbRow(
    list: List<RoutePoiPoint>,
    onPoiClick: (poiId: String) -> Unit,
) {
    val fontScale = LocalDensity.current.fontScale
    // At the default scale of 1.0 the cards use the regular layout; a user font scale of 1.3 sets
    // largeTextLayout.
    val compact = fontScale >= 1.2f
    // The palette is resolved once from the current theme and shared by every card, so all cards
    // match.
    val palette = journeyMapPalette(PtlsColors.isDarkTheme())
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("map_game_peek_pois"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Numbering follows list order, so an empty list yields an empty row. Each click lambda is
        // remembered per onPoiClick and poi, so it is rebuilt only when either changes.
        list.forEachIndexed { visitIdx, poi ->
            val category = journeyPoiCategory(poi.poiType)
            // The row has no track to measure along, so the subtitle carries no distance label.
            val subtitle =
                journeyPoiCardSubtitle(
                    point = poi,
                    category = category,
                    distanceLabel = null,
                )
            // 卡片序号从 1 开始
            JourneyPoiCompactCard(
                sequence = visitIdx + 1,
                point = poi,
                palette = palette,
                largeTextLayout = compact,
                subtitle = subtitle,
                onClick = remember(onPoiClick, poi) { { onPoiClick(poi.id) } },
            )
        }
    }
}

/**
 * Fills all available space and centers its content on both axes.
 */
@Composable
internal fun MapCenter(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
