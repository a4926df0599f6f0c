/*
 * Builds the bottom sheet where the user picks points of interest for navigation, along with the
 * pure helpers that decide the pick limit, the default selection and every text the sheet shows.
 * The sheet never changes the selection itself: a row tap reports the point id through onToggle,
 * and the caller's list comes back in as selectedIds. togglePoiPick is a pure rule for applying
 * one such tap under a limit, and poiPickLimitToast gives the text for its hitLimit case. Category
 * filtering is the only state the sheet keeps. It is saved with rememberSaveable, and the list's
 * scroll position is keyed to it.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.PoiVisualSpec
import com.talvedor.lushu.android.ui.components.PtlsBrandPillButton
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/** 在线导航可选点位上限。 */
const val JOURNEY_NAV_PICK_MAX = 14

/**
 * 多选切换：已选则取消；未达上限则加入；已达上限且未选中则不改变并置 hitLimit。
 *
 * 纯函数便于单测。
 */
fun togglePoiPick(current: List<String>, id: String, max: Int = JOURNEY_NAV_PICK_MAX): PoiPickToggle =
    when {
        // Removing a point is always allowed, even at the limit. Only the first occurrence of id
        // is removed, so a list holding duplicates keeps the rest.
        current.contains(id) -> PoiPickToggle(current - id, hitLimit = false)
        // The current list is returned unchanged. Example with max 2 and current ["a","b"]:
        // toggling "c" gives ["a","b"] with hitLimit true, and toggling "a" gives ["b"] with
        // hitLimit false.
        current.size >= max -> PoiPickToggle(current, hitLimit = true)
        else -> PoiPickToggle(current + id, hitLimit = false)
    }

/**
 * 选点上限：离线时按是否合并路线取离线上限，在线固定为 [JOURNEY_NAV_PICK_MAX]。
 */
fun poiPickMax(offline: Boolean, combined: Boolean): Int =
    if (offline) offlineSelectedPoiLimit(combined) else JOURNEY_NAV_PICK_MAX

/**
 * 把已排好序的 POI id 序列默认全选，再按上限截断；超出上限时记下总数。
 */
fun combinedPoiPickDefault(orderedIds: List<String>, max: Int): CombinedPickDefault =
    CombinedPickDefault(
        ids = orderedIds.take(max),
        truncatedFromCount = if (orderedIds.size <= max) null else orderedIds.size,
    )

/** 选点面板顶部说明文案。 */
fun poiPickHeaderText(max: Int, offline: Boolean): String =
    (if (offline) "没网时最多选 " else "最多 ") + max + " 个，按选择顺序生成导航点"

/**
 * The title depends only on whether the sheet lists the points of a combined route.
 */
fun poiPickSheetTitle(combinedWithRoute: Boolean): String =
    if (combinedWithRoute) "选择线路中的游玩点" else "选择游玩点"

/**
 * Both branches state the day's total and the limit. Only the offline wording mentions the missing
 * network, and only the online wording names the limit as the navigation cap.
 */
fun poiPickTruncatedNotice(total: Int, max: Int, offline: Boolean): String =
    if (offline) {
        "当天共 $total 个点，没网时最多选 $max 个，已按顺序选中前 $max 个，可以调整"
    } else {
        "当天共 $total 个点，已按顺序为你选中前 $max 个（导航上限），可以调整"
    }

/**
 * Text shown when togglePoiPick reports hitLimit.
 */
fun poiPickLimitToast(max: Int, offline: Boolean): String =
    if (offline) "没网最多选 $max 个点" else "最多选 $max 个游玩点"

/**
 * 说明只取同一段内第一个句子：包含中英文常见句末标点与换行。
 */
fun journeyPoiBriefDescription(description: String): String {
    // Surrounding whitespace is dropped first, so a leading newline cannot end the first sentence
    // at position zero.
    val normalized = description.trim()
    // A blank description gives an empty brief, which makes callers fall back to other text.
    if (normalized.isEmpty()) return ""
    // With no sentence end anywhere, the whole trimmed text is the brief.
    val match = FIRST_SENTENCE_END.find(normalized) ?: return normalized
    // If the terminator is the first character, as in "!Hi", the cut is empty and the full text is
    // kept. Otherwise "Free entry. Open daily." gives "Free entry".
    return normalized.substring(0, match.range.first).trim().ifEmpty { normalized }
}

/**
 * A period counts only before whitespace or at the end. "Opens 9.30 daily" therefore stays whole,
 * while the full-width and ASCII ! and ? marks and newlines always end the sentence.
 */
private val FIRST_SENTENCE_END = Regex("""[。！？!?\n]|\.(?=\s|$)""")

/**
 * Subtitle text for one row: the category's filter label, followed by the brief description when
 * there is one.
 */
fun journeyPoiPickSubtitle(point: RoutePoiPoint): String {
    val label = journeyPoiCategory(point.poiType).filterLabel
    val brief = journeyPoiBriefDescription(point.description)
    // Example: a label "Museum" with a brief "Free entry" gives "Museum · Free entry"; with an
    // empty brief it is just "Museum".
    return if (brief.isNotEmpty()) "$label · $brief" else label
}

/**
 * 选点列表的主标题：优先地名；同名且无说明/封面时补序号区分。
 */
fun journeyPoiPickTitle(point: RoutePoiPoint, all: List<RoutePoiPoint>): String {
    // Titles are compared after trimming, so "Park " and "Park" count as the same name.
    val title = point.title.trim()
    if (title.isEmpty()) return "未命名地点"
    // Siblings are searched in the whole list passed as all, not in the filtered one, so the
    // numbering does not shift when a category filter changes.
    val siblings = all.filter { it.title.trim() == title }
    if (siblings.size <= 1) return title
    // A sibling that has a brief description or a thumbnail is already told apart from the others,
    // so it keeps the bare title.
    if (journeyPoiBriefDescription(point.description).isNotEmpty() || point.listThumbnailImage != null) {
        return title
    }
    // The number is the point's 1-based position among same-named points. For two points called
    // "Museum" where the second has no description or image, the second shows "Museum（2）".
    val index = siblings.indexOfFirst { it.id == point.id } + 1
    // If the point is not found in all, indexOfFirst gives -1, so index becomes 0 and the plain
    // title is returned.
    return if (index > 0) "$title（$index）" else title
}

/** 当日 POI 只有默认全部分类时，面板不叠分类条。 */
fun journeyPoiPickFilters(points: List<RoutePoiPoint>): List<PoiVisualSpec> {
    val filters = journeyPoiFilters(points)
    // Returning an empty list, for zero or one category, is the signal the sheet uses to hide the
    // whole chip row.
    return if (filters.size <= 1) emptyList() else filters
}

/**
 * 选点面板底部主按钮文案（纯逻辑，可单测）。
 *
 * - [selectedCount] > 0：显示「用已选 N 个点开始导航」
 * - = 0：禁用态，提示先选点
 */
fun journeyPoiPickConfirmText(selectedCount: Int): String =
    if (selectedCount > 0) "用已选 $selectedCount 个点开始导航" else "请先选择游玩点"

/**
 * 多选点位面板：勾选生成导航点位、行内「详情」查看点位、按类别筛选列表。
 *
 * @param selectedIds 已选 POI id 列表（按勾选先后保序）；数量为 0 时确定按钮禁用。
 * @param truncatedTotal 非 null 表示当天 POI 多于候选上限已被截断（提示文案用）；null 表示未截断。
 * @param combinedWithRoute true = 路线+POI 合并面板（标题「选择线路中的游玩点」）。
 * @param routeOrdered true = 说明文案提示按线路行进顺序导航。
 * @param onOpenDetail 点「详情」时以 POI id 回调。
 * @param onConfirm 点「用已选 N 个点开始导航」时回调。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoiSelectionSheet(
    palette: JourneyMapPalette,
    pois: List<RoutePoiPoint>,
    selectedIds: List<String>,
    truncatedTotal: Int? = null,
    max: Int = JOURNEY_NAV_PICK_MAX,
    offline: Boolean = false,
    combinedWithRoute: Boolean = false,
    routeOrdered: Boolean = false,
    onToggle: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means no category filter, so every point is shown. The value survives configuration
    // changes.
    var filter by rememberSaveable { mutableStateOf<PoiVisualSpec?>(null) }
    // Keying on filter creates a new list state whenever the category changes, so each filter
    // starts scrolled to the top.
    val sheetListState = rememberSaveable(filter, saver = LazyListState.Saver) {
        LazyListState(0, 0)
    }
    val filters = journeyPoiPickFilters(pois)
    // A saved filter that is no longer among the current categories, for example after pois
    // changed, falls back to showing everything.
    val appliedFilter = filter?.takeIf { it in filters }
    // visible drives both the empty-state branch and the list items below.
    val visible = filterJourneyPois(pois, appliedFilter)
    // 跳过半展开态，面板直接全展开。
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val truncated = truncatedTotal
    // The sheet opens fully expanded and calls onDismiss when dismissed; the sheet state itself is
    // not stored by the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = PtlsShapes.sheet,
        containerColor = palette.surface,
        contentColor = palette.bodyText,
    ) {
        // Everything, including the confirm button, sits in one column padded clear of the
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = poiPickSheetTitle(combinedWithRoute),
                color = palette.bodyText,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // 按线路排序时说明按线路行进顺序导航，否则按选择顺序。
            Text(
                text = if (routeOrdered) {
                    (if (offline) "没网时最多选 " else "最多 ") + max + " 个，按线路行进顺序导航"
                } else {
                    // The limit prefix here mirrors the one built inline for the route-ordered
                    // branch. A wording change in one place needs the same change in the other.
                    poiPickHeaderText(max, offline)
                },
                color = palette.tertiaryText,
                fontSize = 12.sp,
            )
            // The truncation notice appears only when the caller reports that the default
            // selection was cut off.
            if (truncated != null) {
                Text(
                    text = poiPickTruncatedNotice(truncated, max, offline),
                    color = palette.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            if (filters.isNotEmpty()) {
                // The chips scroll horizontally, so any number of categories fits in one line.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The "all" chip is selected whenever no valid filter applies, including after
                    // a stale filter was dropped.
                    JourneyPoiAllFilterChip(
                        selected = appliedFilter == null,
                        palette = palette,
                        onClick = { filter = null },
                    )
                    for (item in filters) {
                        // Comparing against filter gives the same result as comparing against
                        // appliedFilter here, because item always comes from filters.
                        JourneyPoiFilterChip(
                            item = item,
                            selected = filter == item,
                            palette = palette,
                            onClick = { filter = item },
                        )
                    }
                }
            }
            // The empty state also shows when pois itself is empty, not only when a category has
            // no points.
            if (visible.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "当前类别暂无点位",
                        color = palette.secondaryText,
                        fontSize = 13.sp,
                    )
                }
            } else {
                // With a non-filling weight and a 360dp cap, the list can shrink inside the
                // column, which leaves room for the confirm button below it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f, false)
                        .heightIn(max = 360.dp)
                        .testTag("poi_selection_list"),
                    state = sheetListState,
                    contentPadding = PaddingValues(vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Items are keyed by point id, and Compose lazy lists require unique keys, so
                    // visible must not hold two points with the same id.
                    items(visible.size, key = { visible[it].id }) { index ->
                        val point = visible[index]
                        // The title is computed against the full pois list, matching the sibling
                        // rule in journeyPoiPickTitle.
                        val title = journeyPoiPickTitle(point, pois)
                        // The check state comes from the caller's list on each recomposition; the
                        // row holds no selection of its own.
                        val selected = point.id in selectedIds
                        PoiPickRow(
                            point = point,
                            title = title,
                            selected = selected,
                            palette = palette,
                            onToggle = { onToggle(point.id) },
                            onOpenDetail = { onOpenDetail(point.id) },
                        )
                    }
                }
            }
            // The button stays disabled until at least one point is picked, and its label carries
            // the current count.
            PtlsBrandPillButton(
                text = journeyPoiPickConfirmText(selectedIds.size),
                enabled = selectedIds.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
                onClick = onConfirm,
            )
        }
    }
}

/**
 * Draws one selectable row: a check circle, a thumbnail, the title and subtitle, and a separate
 * detail button whose tap is handled apart from the row toggle.
 */
@Composable
private fun PoiPickRow(
    point: RoutePoiPoint,
    title: String,
    selected: Boolean,
    palette: JourneyMapPalette,
    onToggle: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    // The same shape is used for the background, the border and the clip, so the selected outline
    // follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // The category spec feeds the thumbnail component. The subtitle's label is looked up
    // separately through journeyPoiPickSubtitle.
    val spec = journeyPoiCategory(point.poiType)
    // 点整行切换勾选；「详情」是行内独立的可点按钮。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.raisedSurface, shape)
            .border(1.dp, if (selected) palette.accent else Color.Transparent, shape)
            .clip(shape)
            .semantics { stateDescription = if (selected) "已选择" else "未选择" }
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(start = 10.dp, top = 8.dp, end = 2.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 勾选指示圈。
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(
                    color = if (selected) palette.accent else Color.Transparent,
                    shape = CircleShape,
                )
                .border(
                    width = 1.5.dp,
                    color = if (selected) palette.accent else palette.secondaryText.copy(alpha = 0.5f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon has no content description, because the row's stateDescription
            // already announces the selection.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
        // The thumbnail component receives the point's list thumbnail, which may be null, together
        // with its category spec.
        JourneyPoiThumbnail(
            image = point.listThumbnailImage,
            category = spec,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
            iconSize = 18.dp,
            placeholderIconSize = 15.dp,
            placeholderCornerRadius = 9.dp,
            placeholderStrokeWidth = 3.dp,
        )
        // 标题列占满剩余宽度，过长时单行省略。
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title is capped at one line, so long names never push the detail button out of
            // the row.
            Text(
                text = title,
                color = palette.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle is recomputed for each row from the point's category and description.
            Text(
                text = journeyPoiPickSubtitle(point),
                color = palette.tertiaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // 行内「详情」按钮：独立 clickable，回调 onOpenDetail。
        Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .widthIn(min = 44.dp)
                .clickable(role = Role.Button, onClick = onOpenDetail)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label is kept to one line; the enclosing box gives the tap area a 44dp minimum
            // in both directions.
            Text(
                text = "详情",
                color = palette.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
