/*
 * Renders a bottom sheet for choosing points of interest to add to a trip-plan day, switching
 * between an official-recommendation list and a keyword search on the map. Apart from the typed
 * query, the sheet holds no state of its own: the caller passes in the UI state, the selected
 * candidate and the insert suggestion, and user actions go back out through the search, mode,
 * select, add and expand callbacks. A non-null busyId in the state locks every control while one
 * add is in progress. The bottom button repeats the add action for the selected candidate, and
 * private helpers draw the mode chips, the candidate rows and a card that shows where a selected
 * point would be inserted.
 */
package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.ui.components.GuideAnchors
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.guideAnchor
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Lays out a drawer toggle, a scrollable middle section and an optional bottom add button. The
 * middle section shows one content branch picked by a fixed precedence: official hint, then
 * loading, then error, then empty, then the list.
 */
@Composable
fun TripPlanCandidateSheet(
    state: TripPlanCandidateUiState,
    selectedCandidate: TripPlanPoiCandidate?,
    onSearch: (String) -> Unit,
    onModeChange: (TripPlanCandidateMode) -> Unit,
    onSelect: (TripPlanPoiCandidate) -> Unit,
    onAdd: (TripPlanPoiCandidate) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    existingStops: List<TripPlanPolyline.Stop> = emptyList(),
    guideAnchors: GuideAnchors? = null,
    officialHint: String? = null,
    insertSuggestion: TripPlanInsertSuggestion? = null,
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    maxHeight: Dp = Dp.Unspecified,
) {
    // The query is local and saveable, so typed text survives recomposition and configuration
    // changes. It reaches onSearch only when the search icon is tapped, never on each keystroke.
    var listQuery by rememberSaveable { mutableStateOf("") }
    // Any add in progress, for any candidate, disables the chips, the search field and every row,
    // so a second add cannot start until busyId is cleared.
    val activityBusy = state.busyId != null
    // When maxHeight stays Dp.Unspecified no height cap is applied and the sheet grows with its
    // content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (maxHeight != Dp.Unspecified) Modifier.heightIn(max = maxHeight) else Modifier)
            .shadow(elevation = 12.dp, shape = PtlsShapes.sheet)
            .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
            .navigationBarsPadding()
            .padding(bottom = 14.dp, top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        PtlsDrawerToggle(
            expanded = expanded,
            onToggle = { onExpandedChange(!expanded) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        // The weight with fill = false lets this section shrink under a height cap without taking
        // spare space, which keeps the bottom add button on screen when the list is long.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .then(guideAnchors?.let { Modifier.guideAnchor(it, "trip-plan-candidate-tabs") } ?: Modifier)
                    .background(PtlsColors.brandGreenLight.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .padding(3.dp),
            ) {
                // Switching mode clears the local query first, so a search term typed in map mode
                // does not come back after a round trip through the official tab.
                CandidateModeChip(
                    label = "官方推荐",
                    selected = state.mode == TripPlanCandidateMode.Official,
                    onClick = { listQuery = ""; onModeChange(TripPlanCandidateMode.Official) },
                    enabled = !activityBusy,
                    modifier = Modifier.weight(1f),
                )
                CandidateModeChip(
                    label = "搜索地图",
                    selected = state.mode == TripPlanCandidateMode.MapSearch,
                    onClick = { listQuery = ""; onModeChange(TripPlanCandidateMode.MapSearch) },
                    enabled = !activityBusy,
                    modifier = Modifier.weight(1f),
                )
            }
            // The search field exists only in map-search mode, and the query is lost if this
            // branch leaves the composition, because the chips also reset it.
            if (state.mode == TripPlanCandidateMode.MapSearch) {
                OutlinedTextField(
                    value = listQuery,
                    onValueChange = { listQuery = it },
                    placeholder = { Text("搜索地点 / 描述 / 地址") },
                    singleLine = true,
                    enabled = !activityBusy,
                    trailingIcon = {
                        IconButton(
                            onClick = { onSearch(listQuery) },
                            enabled = !activityBusy,
                        ) {
                            Icon(Icons.Rounded.Search, contentDescription = "搜索", tint = PtlsColors.brandGreen)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp),
                    shape = RoundedCornerShape(10.dp),
                )
            }

            // The impact card appears only when a candidate is selected, a suggestion exists and
            // the candidate is not already arranged. A collapsed sheet gets the compact form.
            if (selectedCandidate != null && insertSuggestion != null && !selectedCandidate.isAlreadyInPlan) {
                InsertImpactCard(
                    candidate = selectedCandidate,
                    suggestion = insertSuggestion,
                    compact = !expanded,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
            }

            // In official mode a hint takes priority over the loading, error and list branches, so
            // while a hint is set the official candidates are never listed.
            if (state.mode == TripPlanCandidateMode.Official && officialHint != null) {
                Text(
                    text = officialHint,
                    fontSize = 12.sp,
                    color = PtlsColors.secondaryText,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                )
            } else if (state.isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = PtlsColors.brandGreen)
                }
            } else if (state.errorText != null) {
                Text(
                    text = state.errorText,
                    fontSize = 12.sp,
                    color = PtlsColors.secondaryText,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
            } else if (state.candidates.isEmpty()) {
                // The empty message depends on the mode: official mode says there is nothing to
                // add, and map mode asks for a non-blank keyword.
                Text(
                    text = if (state.mode == TripPlanCandidateMode.Official) {
                        "暂无可加入的官方推荐点"
                    } else {
                        "输入非空关键词后搜索地图地点"
                    },
                    color = PtlsColors.secondaryText,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 24.dp),
                )
            } else {
                // This second fill = false weight lets the lazy list scroll inside the capped
                // section instead of measuring with unbounded height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Candidate ids serve as lazy keys, and Compose requires keys to be unique
                    // within the list. Here the row badge is the candidate's original day title.
                    items(state.candidates, key = { it.id }) { candidate ->
                        CandidateRow(
                            modifier = guideAnchors?.let { Modifier.guideAnchor(it, "trip-plan-candidate-row") } ?: Modifier,
                            candidate = candidate,
                            selected = selectedCandidate?.id == candidate.id,
                            busy = state.busyId == candidate.id,
                            enabled = !activityBusy,
                            badge = candidate.originalDayTitle,
                            onClick = { onSelect(candidate) },
                            onAdd = { onAdd(candidate) },
                        )
                    }
                }
            }
        }

        // The bottom button appears only while a candidate is selected. Tapping it calls the same
        // onAdd as the row's pill.
        selectedCandidate?.let { candidate ->
            PtlsPrimaryButton(
                text = when {
                    // The label branches are checked in order. For example, a busy candidate that
                    // is also already in the plan shows the adding label, not the arranged one.
                    state.busyId == candidate.id -> "加入中"
                    candidate.isAlreadyInPlan -> "已安排"
                    // With a suggestion whose displayNumber is 3, the label names the day and says
                    // the point is inserted after stop 3.
                    insertSuggestion != null -> "加入这一天 · 插到第 ${insertSuggestion.displayNumber} 站后"
                    else -> "加入这一天"
                },
                onClick = { onAdd(candidate) },
                enabled = !candidate.isAlreadyInPlan && state.busyId == null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
            )
        }
    }
}

/**
 * Explains the effect of adding a candidate: its straight-line distance to the nearest existing
 * stop and, when not compact, the suggested insert position.
 */
@Composable
private fun InsertImpactCard(
    candidate: TripPlanPoiCandidate,
    suggestion: TripPlanInsertSuggestion,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PtlsColors.surfaceCard, shape)
            .border(1.5.dp, PtlsColors.brandMountain.copy(alpha = 0.10f), shape)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            text = "加入「${candidate.title}」后",
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            color = PtlsColors.brandPanel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The distance line is limited to one ellipsized line in compact mode and can wrap freely
        // when expanded.
        Text(
            text = "距最近现有点「${suggestion.nearestTitle}」约 ${insertDistanceText(suggestion.meters)}（直线距离，不含绕路）",
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            color = PtlsColors.brandMountain,
            modifier = Modifier
                .background(PtlsColors.brandGreen.copy(alpha = 0.10f), PtlsShapes.pill)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        // The full suggestion paragraph appears only in the expanded sheet. It notes that the
        // position is advisory and that the stop can be dragged elsewhere.
        if (!compact) {
            Text(
                text = buildAnnotatedString {
                    append("建议插入到")
                    // Only the stop number and title are highlighted in brand green. The text
                    // before and after uses the base secondary colour.
                    withStyle(SpanStyle(color = PtlsColors.brandGreen, fontWeight = FontWeight.Bold)) {
                        append("第 ${suggestion.displayNumber} 站「${suggestion.nearestTitle}」")
                    }
                    append("之后（离它最近的现有站点，插入位置仅供参考，实际路线以生成结果为准）· 也可拖到别的位置。")
                },
                fontSize = 12.sp,
                color = PtlsColors.secondaryText,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * A tab-like chip. The selected chip is raised with a shadow and a raised surface, and a disabled
 * chip is drawn at half opacity.
 */
@Composable
private fun CandidateModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .then(
                if (selected) {
                    Modifier
                        .shadow(2.dp, shape)
                        .background(PtlsColors.raisedSurface, shape)
                } else {
                    Modifier
                },
            )
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) PtlsColors.brandMountain else PtlsColors.tertiaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one candidate as a card with a type icon, a title, a detail line, an optional badge and an
 * add pill. The card and the pill have separate click targets for select and add.
 */
@Composable
private fun CandidateRow(
    modifier: Modifier = Modifier,
    candidate: TripPlanPoiCandidate,
    selected: Boolean,
    enabled: Boolean,
    busy: Boolean,
    badge: String?,
    onClick: () -> Unit,
    onAdd: () -> Unit,
) {
    // Only a purely numeric type code maps to a visual spec.
    val visual = candidate.poiType.takeIf {
        it.trim().all(Char::isDigit) && it.isNotBlank()
    }?.let(PoiVisualSpec::fromCode) ?: PoiVisualSpec.Other
    // A blank or whitespace-only type also counts as numeric here, because "".all(...) is true, so
    // it yields null. For example, "  " gives an Other visual and no type text, a numeric code
    // that maps to Other also gives null, and a non-numeric type such as a word is shown as
    // written.
    val normalizedTypeText = if (candidate.poiType.trim().all(Char::isDigit)) {
        if (visual == PoiVisualSpec.Other) null else visual.summaryLabel
    } else {
        candidate.poiType
    }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(3.dp, shape)
            .background(if (selected) Color(0xFFFFFDF6) else PtlsColors.raisedSurface, shape)
            .then(if (selected) Modifier.border(2.dp, PtlsColors.brandGreen, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled || busy) 1f else 0.5f)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(Color(visual.color), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(visual.iconRes),
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(14.dp),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = candidate.title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = PtlsColors.bodyText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Builds the detail line from the type text and the address, falling back to the
            // original day title when the address is blank. Blank parts are dropped and the rest
            // joined with " · ". If nothing remains, the row's source is shown instead.
            val detail = (listOfNotNull(normalizedTypeText, candidate.address.ifBlank { candidate.originalDayTitle }))
                .filter(String::isNotBlank)
                .joinToString(" · ")
                .ifBlank {
                    if (candidate.isMapSearch) "地图搜索" else "官方推荐"
                }
            Text(
                text = detail,
                fontSize = 12.sp,
                color = PtlsColors.tertiaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null badge adds no third line. A non-null badge is shown in brand green and
            // truncated to one line.
            badge?.let {
                Text(
                    text = it,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = PtlsColors.brandGreen,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The pill shows the arranged, adding or add label. The arranged state takes priority over
        // busy.
        Text(
            text = if (candidate.isAlreadyInPlan) "已安排" else if (busy) "加入中" else "加入",
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            color = if (candidate.isAlreadyInPlan) PtlsColors.brandGreen else Color.White,
            modifier = Modifier
                .background(
                    if (candidate.isAlreadyInPlan) PtlsColors.brandGreenLight.copy(alpha = 0.10f) else PtlsColors.brandGreen,
                    PtlsShapes.pill,
                )
                .clickable(enabled = enabled && !candidate.isAlreadyInPlan, onClick = onAdd)
                .padding(horizontal = 13.dp, vertical = 8.dp),
        )
    }
}

/**
 * Wraps the data needed to draw one indexed lazy-list item as a CandidateRow, with selection read
 * from state.selectedId and the badge set to the nearest-stop distance.
 */
private class TripPlanCandidateSheetItemContent(
    private val items: List<TripPlanPoiCandidate>,
    private val guideAnchors: GuideAnchors?,
    private val state: TripPlanCandidateUiState,
    private val controlsEnabled: Boolean,
    private val existingStops: List<TripPlanPolyline.Stop>,
    private val onSelect: (TripPlanPoiCandidate) -> Unit,
    private val onAdd: (TripPlanPoiCandidate) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, otherwise the list access throws.
        val candidate = items[index]
        // Only the first candidate already in the plan carries the guide anchor.
        val anchoredModifier = if (guideAnchors != null && candidate.isAlreadyInPlan && state.candidates.first { it.isAlreadyInPlan }.id == candidate.id) {
            Modifier.guideAnchor(guideAnchors, "trip-plan-arranged-poi")
        } else {
            Modifier
        }
        // The badge is the nearest existing stop's distance, formatted by nearestStopLabel. When
        // no distance is returned the row gets no badge.
        val distanceLabel = nearestStopDistanceMeters(
            candidate.latitude,
            candidate.longitude,
            existingStops,
        )?.let(::nearestStopLabel)
        // The arguments are positional in CandidateRow's order: modifier, candidate, selected,
        // enabled, busy, badge, then the select and add handlers.
        CandidateRow(
            anchoredModifier,
            candidate,
            candidate.id == state.selectedId,
            controlsEnabled,
            state.busyId == candidate.id,
            distanceLabel,
            { onSelect(candidate) },
            { onAdd(candidate) },
        )
    }
}
