/*
 * Draws the bottom-sheet preview of one trip day: a header with the count of stops on the route
 * and a route status line, a horizontal strip of stop cards when expanded, and a navigation
 * button. TripPlanDayPreviewSheet narrows the given stops to those that TripPlanWorkbenchPolicy
 * reports as route stops and passes each one to PreviewStopCard with a label based on its
 * position. The caller owns the expansion and selection state. The sheet only reports toggles and
 * taps through callbacks, and reads expanded and selectedStopId back on the next composition.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

@Composable
fun TripPlanDayPreviewSheet(
    stops: List<TripPlanPolyline.Stop>,
    hasRoute: Boolean,
    status: String?,
    onStartNavigation: () -> Unit,
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    summary: String? = null,
    selectedStopId: String? = null,
    onStopClick: (TripPlanPolyline.Stop) -> Unit = {},
) {
    // The ids go into a set so the filter below can look each one up quickly. The set has no
    // order, so display order comes from stops, not from routeStopIds.
    val routeStopIds = TripPlanWorkbenchPolicy.routeStopIds(stops).toSet()
    // Filtering keeps the order of the stops list and drops any returned id that has no matching
    // stop. Stop ids are used as LazyRow keys below, so they must be unique within routeStops.
    val routeStops = stops.filter { stop -> stop.id in routeStopIds }
    val sheetShape = PtlsShapes.sheet
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(12.dp, sheetShape)
            .background(PtlsColors.surfaceCard, sheetShape)
            .navigationBarsPadding()
            .padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The toggle and the header row both request the same flip, onExpandedChange(!expanded).
        // The sheet never changes expanded itself, so it only opens if the caller passes the new
        // value back in.
        PtlsDrawerToggle(
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExpandedChange(!expanded) },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only route stops are counted. For example, a day with 5 stops of which 3 are on the
            // route shows 3.
            Text(
                text = "今日 ${routeStops.size} 个游玩点",
                color = PtlsColors.BodyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // The branch order matters because hasRoute wins over status. A null summary falls
            // back to the generated text. A null status compares unequal, so it reaches the else
            // branch.
            Text(
                text = when {
                    hasRoute -> summary ?: "路线已生成"
                    status.equals("planning", ignoreCase = true) -> "生成中"
                    else -> "路线待生成"
                },
                modifier = Modifier.weight(1f),
                color = if (hasRoute) PtlsColors.TertiaryText else PtlsColors.SecondaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When collapsed, nothing is drawn between the header and the hint or button.
        if (expanded) {
            if (routeStops.isEmpty()) {
                Text(
                    text = "这一天还没有加入路线的游玩点",
                    color = PtlsColors.SecondaryText,
                    fontSize = 12.sp,
                )
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Labels go by index: 0 is the start, lastIndex is the end, and any other stop
                    // shows index + 1. With 3 stops this gives start, stop 2, end. With a single
                    // stop, index 0 also equals lastIndex, and the first branch wins, so that stop
                    // is labelled as the start.
                    itemsIndexed(routeStops, key = { _, stop -> stop.id }) { index, stop ->
                        PreviewStopCard(
                            stop = stop,
                            stopLabel = when (index) {
                                0 -> "起点"
                                routeStops.lastIndex -> "终点"
                                else -> "第 ${index + 1} 站"
                            },
                            selected = stop.id == selectedStopId,
                            onClick = { onStopClick(stop) },
                        )
                    }
                }
            }
        }
        // This hint does not depend on expanded, so it shows whenever there is no route.
        if (!hasRoute) {
            Text(
                text = "生成真实路线后才可开始导航。",
                color = PtlsColors.SecondaryText,
                fontSize = 12.sp,
            )
        }
        // The button is disabled without a route, so onStartNavigation can only fire when hasRoute
        // is true.
        PtlsPrimaryButton(
            text = if (hasRoute) "开始导航" else "路线待生成",
            onClick = onStartNavigation,
            modifier = Modifier.fillMaxWidth(),
            enabled = hasRoute,
        )
    }
}

@Composable
private fun PreviewStopCard(
    stop: TripPlanPolyline.Stop,
    stopLabel: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(12.dp)
    // The card has a fixed width of 168dp. The border is applied before clickable and padding, so
    // it is drawn at the card edge, and the tap area includes the padding.
    Row(
        modifier = Modifier
            .width(168.dp)
            .shadow(3.dp, cardShape)
            .background(PtlsColors.RaisedSurface, cardShape)
            .then(
                if (selected) {
                    Modifier.border(2.dp, PtlsColors.BrandGreenLight, cardShape)
                } else {
                    // A bare Modifier adds nothing, so then() leaves the chain unchanged for cards
                    // that are not selected.
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank poiType is replaced by a fixed fallback code before the lookup, and a failed
        // lookup falls back to Other, so every card gets a colour, icon and label.
        val poiSpec = PoiVisualSpec.fromCode(stop.poiType.ifBlank { "99" }) ?: PoiVisualSpec.Other
        Box(
            modifier = Modifier.size(26.dp).background(Color(poiSpec.color), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the same type is also shown as text
            // through summaryLabel below.
            Icon(
                painter = painterResource(poiSpec.iconRes),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(13.dp),
            )
        }
        // weight(1f) gives the text the width left after the 26dp badge and spacing, which lets
        // long titles end with an ellipsis instead of widening the card.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = stop.title,
                color = PtlsColors.BodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This line joins the POI type label with the positional label, for example
            // "summaryLabel · stop 2".
            Text(
                text = "${poiSpec.summaryLabel} · $stopLabel",
                color = PtlsColors.TertiaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
