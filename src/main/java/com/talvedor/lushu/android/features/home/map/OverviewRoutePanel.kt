/*
 * Renders the route sheet of the home map, choosing what to show from the route list and the
 * loading and refresh-failure flags. The title is always drawn. A failure row with a retry action
 * is added when a refresh failed. Below it comes a spinner, an empty message or the card list. The
 * card list and its two effects share listState: one effect returns the list to its start when
 * listResetKey changes, and the other scrolls the selected card into full view.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

// Bottom panel listing the routes in the visible map area: title, retry row,
// loading and empty states, and a horizontal list of route cards.
@Composable
fun OverviewRoutePanel(
    routes: List<OverviewRouteItem>,
    selectedGuideId: Int?,
    onSelect: (OverviewRouteItem) -> Unit,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onShowAll: (() -> Unit)? = null,
    loading: Boolean = false,
    refreshFailed: Boolean = false,
    onRetry: () -> Unit = {},
    listResetKey: Any? = null,
    listState: LazyListState = rememberLazyListState(),
    title: String = "地图范围内的线路 · 点卡片在地图上突出显示",
) {
    // Background is applied before navigationBarsPadding, so the sheet colour reaches under the
    // navigation bar while the content stays above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = PtlsColors.surfaceCard, shape = PtlsShapes.sheet)
            .navigationBarsPadding()
            .padding(top = 12.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = PtlsColors.tertiaryText,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (refreshFailed) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The wording depends on whether anything is loaded: with no routes the load
                // simply failed, otherwise the older routes stay listed below.
                Text(
                    if (routes.isEmpty()) "线路加载失败" else "线路刷新失败，仍显示已加载线路",
                    modifier = Modifier.weight(1f),
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                )
                // heightIn keeps the retry tap area at least 48dp tall even though the text itself
                // is small; the test tag lets UI tests find it.
                Text(
                    "重试",
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable(onClick = onRetry)
                        .padding(horizontal = 8.dp, vertical = 14.dp)
                        .testTag("overview_bounds_retry"),
                    color = overviewAccent(),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The spinner shows only while the list is empty; when a reload runs with routes already
        // present, the existing cards keep showing instead.
        if (routes.isEmpty() && loading) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = overviewAccent(),
                    strokeWidth = 2.dp,
                )
                Text("正在加载线路…", color = PtlsColors.secondaryText)
            }
        } else if (routes.isEmpty()) {
            // When a refresh failed, the failure row above already explains the empty list, so the
            // empty message is not repeated.
            if (!refreshFailed) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "这片区域还没有线路",
                        modifier = Modifier.weight(1f),
                        color = PtlsColors.secondaryText,
                    )
                    // The nationwide link appears only when the caller supplies a handler.
                    if (onShowAll != null) {
                        Text(
                            "看全国",
                            modifier = Modifier
                                .clickable(onClick = onShowAll)
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                            color = overviewAccent(),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        } else {
            // guideId is the LazyRow item key, and LazyRow rejects duplicate keys, so repeats are
            // dropped keeping the first; ids 5, 5, 7 give two cards.
            val uniqueRoutes = routes.distinctBy { item -> item.guideId }
            val cardHeight = rememberOverviewCardHeight(uniqueRoutes)
            // Runs again only when listResetKey changes; it does nothing while a card is selected
            // or the user is dragging, so it doesn't fight the selection scroll or the gesture.
            LaunchedEffect(listResetKey) {
                if (selectedGuideId == null && !listState.isScrollInProgress) {
                    listState.scrollToItem(0)
                }
            }
            // Reruns whenever the selection or the deduplicated list changes, so a newly loaded
            // list still brings the selected card into view.
            LaunchedEffect(selectedGuideId, uniqueRoutes) {
                val selectedIndex = uniqueRoutes.indexOfFirst { item -> item.guideId == selectedGuideId }
                if (selectedIndex < 0) return@LaunchedEffect
                // A card counts as visible only if it is not clipped at either edge: offset 300
                // and size 200 against a viewport end of 450 gives 500 > 450, so the list scrolls.
                val isFullyVisible = listState.layoutInfo.visibleItemsInfo.any { info ->
                    info.index == selectedIndex &&
                        info.offset >= 0 &&
                        info.offset + info.size <= listState.layoutInfo.viewportEndOffset
                }
                if (!isFullyVisible) listState.animateScrollToItem(selectedIndex)
            }
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("overview_route_list"),
                state = listState,
                contentPadding = PaddingValues(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The card renderer is built once for this list content and then called for each
                // index with the item scope as its receiver.
                val card = OverviewRoutePanelItem(uniqueRoutes, selectedGuideId, onSelect, onOpen, cardHeight)
                // Keying by guideId keeps each card's item state and the scroll position attached
                // to the same route when the list is reordered or refreshed.
                items(uniqueRoutes.size, key = { index -> uniqueRoutes[index].guideId }) { index -> card(this, index) }
            }
        }
    }
}
