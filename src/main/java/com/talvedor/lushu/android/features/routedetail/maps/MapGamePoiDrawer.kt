/*
 * Renders a bottom drawer of points of interest for a map, with a horizontal peek strip when
 * collapsed and a filterable vertical list when expanded. The caller owns the expanded flag and
 * gets toggle requests through onExpandedChange, while the filter choice and both scroll positions
 * live in saveable state keyed by scopeId. Points are first narrowed by supportedJourneyPois,
 * filter options come from that narrowed set, and only the expanded list applies the chosen
 * filter. The body shows one branch, checked in this order: loading, warning with no points,
 * empty, expanded list, then peek strip.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyListState
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsMapActionPill
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Each actions entry is a label paired with its click handler, drawn in list order beside the
 * title. onPoiDetail defaults to onPoiClick, so unless the caller splits them, taps in both modes
 * go to the same handler.
 */
@Composable
fun MapGamePoiDrawer(
    scopeId: String,
    title: String,
    subtitle: String,
    points: List<RoutePoiPoint>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onPoiClick: (String) -> Unit,
    actions: List<Pair<String, () -> Unit>>,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    warning: String? = null,
    onPoiDetail: (String) -> Unit = onPoiClick,
    onRetry: (() -> Unit)? = null,
    navigation: MapGameDrawerNavigation? = null,
) {
    // Holds the filter as its code string rather than the spec object, so the value can be saved
    // and restored. Keying by scopeId resets it to null, which means all points, whenever the
    // scope changes.
    var selectedPoiFilter by rememberSaveable(scopeId) { mutableStateOf<String?>(null) }
    // The expanded list starts from the top again whenever the filter changes.
    val expandedListState = rememberSaveable(scopeId, selectedPoiFilter, saver = LazyListState.Saver) {
        LazyListState()
    }
    // Keyed only by scopeId, so the peek strip keeps its scroll position across filter changes.
    // That fits, because the strip never applies the filter.
    val peekListState = rememberSaveable(scopeId, saver = LazyListState.Saver) {
        LazyListState()
    }
    val palette = journeyMapPalette(false)
    val supportedPois = supportedJourneyPois(points)
    val poiFilterOptions = journeyPoiPickFilters(supportedPois)
    // If the saved code matches none of the current options, for example after the points change,
    // the spec is null. The All chip then shows as selected and the list is unfiltered.
    val selectedPoiFilterSpec = poiFilterOptions.firstOrNull { it.code == selectedPoiFilter }
    val visiblePois = filterJourneyPois(supportedPois, selectedPoiFilterSpec)
    val configuration = LocalConfiguration.current
    val screenHeightDp = configuration.screenHeightDp.dp
    // Example: an 800dp screen gives 224dp, under the 280dp cap. A 1200dp screen gives 336dp,
    // capped to 280dp, and with navigation 32dp comes off to leave 248dp. On a 300dp screen, 84 -
    // 32 = 52dp, which is raised to the 96dp floor.
    val maxSheetHeight = screenHeightDp * 0.28f
    val expandedSheetHeight = maxSheetHeight.coerceAtMost(280.dp)
    val headerTargetHeight = if (navigation != null) 32.dp else 0.dp
    val expandedListHeight = (expandedSheetHeight - headerTargetHeight).coerceAtLeast(96.dp)
    val drawerShape = PtlsShapes.sheet

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("map_game_poi_drawer")
            .background(PtlsColors.surfaceCard, drawerShape)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Reports the negated current value and does not flip any state itself. If the caller
        // ignores the callback, the drawer stays as it is.
        PtlsDrawerToggle(
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = palette.bodyText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Each label is its own tap target of at least 44dp height, so short labels stay easy
            // to hit.
            actions.forEach { (label, action) ->
                Text(
                    label,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clickable(onClick = action)
                        .padding(8.dp),
                    color = palette.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The navigation pill appears only when expanded. Otherwise the subtitle is shown alone,
        // with no line limit.
        if (expanded && navigation != null) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    subtitle,
                    modifier = Modifier.weight(1f),
                    color = palette.secondaryText,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                PtlsMapActionPill(
                    navigation.label,
                    navigation.onClick,
                    navigation.enabled,
                    modifier = Modifier.testTag("map_game_drawer_navigation"),
                )
            }
        } else {
            Text(subtitle, color = palette.secondaryText, fontSize = 12.sp)
        }

        // Loading takes priority over everything else. A warning shows only when no supported
        // points remain; if some exist, the warning is hidden and the points are listed.
        if (loading) {
            Text("正在加载游玩点…", color = palette.secondaryText, fontSize = 12.sp)
        } else if (warning != null && supportedPois.isEmpty()) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(warning, modifier = Modifier.weight(1f), color = PtlsColors.warnInk, fontSize = 12.sp)
                // With no onRetry the warning appears without a retry link.
                if (onRetry != null) {
                    Text(
                        "重试游玩点",
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .clickable(onClick = onRetry)
                            .padding(8.dp),
                        color = palette.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        } else if (supportedPois.isEmpty()) {
            Text("这个范围暂无游玩点，可以换一天或玩法看看", color = palette.secondaryText, fontSize = 12.sp)
        } else if (expanded) {
            // With no filter options the chip row is left out, and the list shows every supported
            // point, since the spec stays null.
            if (poiFilterOptions.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    JourneyPoiAllFilterChip(
                        selectedPoiFilterSpec == null,
                        palette,
                        { selectedPoiFilter = null },
                    )
                    poiFilterOptions.forEach { spec ->
                        JourneyPoiFilterChip(
                            spec,
                            selectedPoiFilterSpec == spec,
                            palette,
                            { selectedPoiFilter = spec.code },
                        )
                    }
                }
            }
            // The fixed height keeps this scrolling list inside the drawer's height limit instead
            // of letting it grow with its content.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .height(expandedListHeight)
                    .testTag("map_game_poi_list"),
                state = expandedListState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The sequence helper gets the unfiltered supportedPois, so filtering does not
                // change its input. Because ids are used as item keys, they must be unique within
                // the list.
                items(visiblePois, key = { it.id }) { poi ->
                    JourneyPoiListRow(
                        journeyPoiSequence(supportedPois, poi),
                        poi,
                        palette,
                        null,
                        { onPoiDetail(poi.id) },
                    )
                }
            }
        } else {
            LazyRow(
                Modifier.fillMaxWidth().testTag("map_game_poi_peek"),
                state = peekListState,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The peek strip always shows every supported point, whatever the filter, and taps
                // go to onPoiClick rather than onPoiDetail. A font scale above 1.1 passes true to
                // the card.
                items(supportedPois, key = { it.id }) { poi ->
                    JourneyPoiCompactCard(
                        journeyPoiSequence(supportedPois, poi),
                        poi,
                        palette,
                        configuration.fontScale > 1.1f,
                        journeyPoiCardSubtitle(poi, journeyPoiCategory(poi.poiType), null),
                        { onPoiClick(poi.id) },
                    )
                }
            }
        }
    }
}
