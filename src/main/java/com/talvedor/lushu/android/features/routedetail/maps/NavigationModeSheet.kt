/*
 * Shows a bottom sheet that offers three ways to start navigation, and provides a helper that
 * hands an ordered list of points to the map navigator as a route plan. The sheet does no
 * navigation itself: each card calls a callback from the caller, and both the sheet's dismiss
 * request and the cancel text call onDismiss. The route card is always enabled, while primary
 * turns the two point-based cards on or off. The helper uses the first point as start, the last as
 * end and the rest as waypoints, so [A, B, C, D] gives waypoints [B, C]. A single point becomes
 * both start and end, and an empty list makes first() throw.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/** 路线导航：把一组点按「起点 → 途经点... → 终点」交给高德算路线。 */
internal fun openGeneratedNavigation(
    context: Context,
    points: List<AmapNavigator.NavPoint>,
    offline: Boolean,
): AmapNavigator.Result = AmapNavigator.openRoutePlan(
    context,
    start = points.first(),
    end = points.last(),
    waypoints = points.drop(1).dropLast(1),
    offline = offline,
)

// ─────────────────────────────────────────────
// 导航方式选择（底部）：三张卡片对应三种导航方式
// ─────────────────────────────────────────────
/**
 * 导航方式选择（底部 sheet）：线路导航、自选点导航、沿线路 + 自选点三张卡片。
 * [offline] 现在没网：在卡片上方提示导航会用高德地图里的离线地图。
 */
@Composable
fun NavigationModeSheet(
    palette: JourneyMapPalette,
    primary: Boolean,
    summary: String,
    onRouteNavigation: () -> Unit,
    onSelectedPoiNavigation: () -> Unit,
    onCombinedNavigation: () -> Unit,
    onDismiss: () -> Unit,
    offline: Boolean = false,
) {
    // With skipPartiallyExpanded the sheet opens straight to full height with no half-open stop,
    // so dragging it down leads to onDismissRequest.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 容器色和内容色都取自 palette。
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = PtlsShapes.sheet,
        containerColor = palette.surface,
        contentColor = palette.bodyText,
    ) {
        // verticalScroll lets the offline hint plus three cards scroll on short screens. Because
        // the padding comes after the scroll, the 16/8dp inset scrolls with the content.
        // navigationBarsPadding keeps the cancel row above the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = "选择导航方式",
                color = palette.bodyText,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Text(
                text = summary,
                color = palette.tertiaryText,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 3.dp, bottom = 12.dp),
            )
            // offline defaults to false, so callers that leave it out get no hint.
            if (offline) {
                // The tint is drawn between two paddings. The 10dp below it stays untinted as a
                // gap before the cards, and the 12/8dp after it insets the text inside the tint.
                Text(
                    text = "现在没网：导航会用高德地图里的离线地图，出发前请先在高德里下载当地的离线地图",
                    color = palette.bodyText,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .background(palette.bodyText.copy(alpha = .06f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            // Passing active = true keeps this card clickable and fully opaque whatever primary
            // is. Its badge also gives it the accent border.
            NavigationCard(
                title = "线路导航",
                subtitle = "按整条路线走，一站不落 —— 第一次跑这条线选它",
                icon = PtlsFinalIcon.MapNavigate,
                badge = "推荐",
                active = true,
                palette = palette,
                onClick = onRouteNavigation,
            )
            // active follows primary. When primary is false the card is drawn at 35% opacity and
            // its clicks are ignored, so onSelectedPoiNavigation cannot fire.
            NavigationCard(
                title = "自选点导航",
                subtitle = "自己挑几个点直达，不按整条路线绕 —— 二刷 / 时间紧选它",
                icon = PtlsFinalIcon.Pin,
                badge = null,
                active = primary,
                palette = palette,
                onClick = onSelectedPoiNavigation,
            )
            // Gated by primary in the same way, so onCombinedNavigation cannot fire while primary
            // is false.
            NavigationCard(
                title = "沿线路 + 自选点",
                subtitle = "主线照走 + 顺手加减自选点 —— 想灵活机动选它",
                icon = PtlsFinalIcon.Mix,
                badge = null,
                active = primary,
                palette = palette,
                onClick = onCombinedNavigation,
            )
            // The cancel row reuses onDismiss, so the caller handles a swipe, an outside tap and
            // cancel through the same path.
            Text(
                text = "取消",
                color = palette.tertiaryText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDismiss)
                    .padding(top = 4.dp, bottom = 4.dp),
            )
        }
    }
}

// Navigation card: an icon tile beside a title, an optional badge and a subtitle.
// An inactive card is dimmed and not clickable; a badge also adds an accent border.
@Composable
private fun NavigationCard(
    title: String,
    subtitle: String,
    icon: PtlsFinalIcon,
    badge: String?,
    active: Boolean,
    palette: JourneyMapPalette,
    onClick: () -> Unit,
) {
    // One factor dims the icon tint, the tile background (0.1 active and 0.035 inactive after the
    // × 0.1), the title and the subtitle. The badge text is not dimmed.
    val alpha = if (active) 1f else 0.35f
    // Modifier order matters here. The outer 9dp spacing lies outside the shadow and the click
    // area. The shadow is not clipped and comes before the background, so it falls outside the
    // card. clip comes before clickable, so the ripple stays inside the rounded shape. The last
    // padding sits inside the click area, so the whole card responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .shadow(3.dp, PtlsShapes.large, clip = false)
            .background(palette.raisedSurface, PtlsShapes.large)
            .let { base ->
                if (badge != null) {
                    // The border alpha is 0.6 when active and 0.1 when inactive. In this sheet
                    // only the always-active route card has a badge, so 0.6 is the value used.
                    base.border(2.dp, palette.accent.copy(alpha = if (active) 0.6f else 0.1f), PtlsShapes.large)
                } else {
                    // Without a badge the chain passes through unchanged, so no border is drawn.
                    base
                }
            }
            .clip(PtlsShapes.large)
            .clickable(enabled = active) { onClick() }
            .padding(horizontal = 13.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(palette.accent.copy(alpha = alpha * 0.1f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                icon = icon,
                modifier = Modifier.size(20.dp),
                tint = palette.accent.copy(alpha = alpha),
            )
        }
        // weight(1f) gives the text column the width left after the 44dp tile and the 11dp gap, so
        // long subtitles wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = palette.bodyText.copy(alpha = alpha),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                if (badge != null) {
                    // The badge keeps the full accent colour because alpha is not applied here.
                    Text(text = badge, color = palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                text = subtitle,
                color = palette.tertiaryText.copy(alpha = alpha),
                fontSize = 12.sp,
            )
        }
    }
}
