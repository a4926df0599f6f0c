/*
 * Draws the route map's bottom sheet for recommended play, plus a helper that picks a ready niche
 * route. The sheet keeps no state of its own: `expanded`, the selected `day` and `loading` come
 * from the caller, and every tap is passed back through callbacks. Expanding or collapsing only
 * takes effect once the caller sends in a new `expanded` value. When collapsed with no day
 * selected, it can show a POI thumbnail strip. When expanded, it shows a back-to-overview link, an
 * empty message or a scrollable list of days.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.RouteGroupPalette
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// 路线地图上的推荐玩法底部面板：收起时显示标题与副标题，展开后列出可选择的天。
@Composable
fun MapGameRecommendedSheet(
  days: List<MapGameDay>,
  day: MapGameDay?,
  expanded: Boolean,
  loading: Boolean,
  emptyText: String?,
  onExpandedChange: (Boolean) -> Unit,
  onOverview: () -> Unit,
  onSelectDay: (MapGameDay) -> Unit,
  modifier: Modifier = Modifier,
  showColorBar: Boolean = false,
  dayUnit: String = "天",
  pois: List<RoutePoiPoint> = emptyList(),
  onPoiClick: (String) -> Unit = {},
) {
  // The background is drawn before `navigationBarsPadding`, so the card colour reaches behind the
  // system navigation bar while the content sits above it and the inner 18/12dp padding.
  Column(
    modifier = modifier
      .testTag("map_game_recommended_sheet")
      .fillMaxWidth()
      .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
      .navigationBarsPadding()
      .padding(horizontal = 18.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // The drawer handle and the header row below both send the negation of the current `expanded`
    // value, so either one toggles the sheet the same way.
    PtlsDrawerToggle(
      expanded = expanded,
      onToggle = { onExpandedChange(!expanded) },
      modifier = Modifier.align(Alignment.CenterHorizontally),
    )
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .testTag("map_game_day_toggle")
        .clickable { onExpandedChange(!expanded) },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(modifier = Modifier.weight(1f)) {
        // With `dayIndex` 2, `dayUnit` "天" and title "湖边", the title reads "第 2 天 · 湖边". With no
        // selected day, the fixed overview title is shown instead.
        Text(
          text = if (day == null) "推荐玩法 · 总览" else "第 ${day.dayIndex} $dayUnit · ${day.title}",
          color = PtlsColors.bodyText,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The third argument is true only when `dayUnit` is exactly "条", so any other unit takes
        // the day wording.
        Text(
          text = mapGameDaySheetSubtitle(loading, day, dayUnit == "条"),
          color = PtlsColors.secondaryText,
          fontSize = 12.sp,
        )
      }
    }
    // 收起态且未选中某天时，露出 POI 缩略图横条
    if (!expanded && day == null && pois.isNotEmpty()) {
      MapGamePoiThumbRow(pois, onPoiClick)
    }
    if (expanded) {
      if (day != null) {
        Text(
          text = "‹ 返回总览",
          modifier = Modifier
            .testTag("map_game_overview")
            .clickable { onOverview() },
          color = PtlsColors.brandGreen,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }
      if (days.isEmpty() && emptyText != null) {
        Text(emptyText, color = PtlsColors.secondaryText, fontSize = 12.sp)
      } else if (days.isEmpty()) {
        Text("当前线路没有可选择的天", color = PtlsColors.secondaryText, fontSize = 12.sp)
      } else {
      // The list grows up to 260dp and then scrolls inside the sheet instead of pushing the sheet
      // taller.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(max = 260.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(7.dp),
      ) {
        if (emptyText != null) {
          Text("$emptyText，可以换一天试试", color = PtlsColors.warnInk, fontSize = 12.sp)
        }
        days.forEach { item ->
          val selected = day?.id == item.id
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .testTag("map_game_day_${item.dayIndex}")
              .background(
                color = if (selected) PtlsColors.brandGreen.copy(alpha = 0.12f) else PtlsColors.raisedSurface,
                shape = RoundedCornerShape(12.dp),
              )
              .clickable(enabled = !loading) { onSelectDay(item) }
              .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            if (showColorBar) {
              // 色条按 dateId（无法解析时用 dayIndex）取分组颜色
              val groupColor = RouteGroupPalette.color(item.dateId?.toIntOrNull() ?: item.dayIndex)
              Box(
                modifier = Modifier
                  .width(4.dp)
                  .height(30.dp)
                  .background(Color(groupColor), RoundedCornerShape(2.dp)),
              )
            }
            Text(
              "第 ${item.dayIndex} $dayUnit",
              color = PtlsColors.brandGreen,
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold,
            )
            // The weighted column takes the width left between the day label and "查看", so long
            // titles are cut with an ellipsis instead of pushing "查看" off the row.
            Column(modifier = Modifier.weight(1f)) {
              Text(
                item.title,
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
              Text(
                mapGameDayCardMetrics(item).ifBlank { "当天路线" },
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
              )
            }
            Text("查看", color = PtlsColors.brandGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
      }
    }
  }
}

/**
 * Returns the route of the first item whose id equals `selectedId`, but only if its status is
 * READY. It returns null when nothing matches or the match is still loading or failed.
 */
fun readyNicheRoute(items: List<MapGameNicheItem>, selectedId: String?): MapGameNicheRoute? =
  items.firstOrNull { it.id == selectedId && it.status == NicheLoadStatus.READY }?.route
