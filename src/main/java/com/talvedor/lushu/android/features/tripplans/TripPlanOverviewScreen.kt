/*
 * Renders the overview of one trip plan as a full-screen route map with a title pill and a tool
 * rail, an optional empty-route card, and a bottom drawer that lists the plan's days and offers
 * route actions. TripPlanOverviewScreen collects the view model's page state and action state,
 * starts loading on entry, shows a toast for each action message before consuming it, and passes a
 * Loaded overview to OverviewContent. OverviewContent derives map polylines and annotations from
 * the days and sends every day tap through onDayClick with the day id and whether that day still
 * lacks a route. A non-null busyKey from the action state disables actions while one is running,
 * and planOverviewActionsStacked chooses between a side-by-side and a stacked action layout.
 */
package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.RouteGroupPalette
import com.talvedor.lushu.android.core.map.RouteMapContainer
import com.talvedor.lushu.android.ui.components.PtlsDrawerToggle
import com.talvedor.lushu.android.ui.components.PtlsMapTopPill
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Entry composable for one plan. It shows a spinner, an error with a retry button that calls
 * load(planId) again, or the content, depending on the view model's UiState.
 */
@Composable
fun TripPlanOverviewScreen(
    planId: Long,
    viewModel: TripPlanOverviewViewModel,
    onBack: () -> Unit,
    onDayClick: (Long, Boolean) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val actionState by viewModel.action.collectAsState()
    val context = LocalContext.current

    // Keyed on planId and viewModel, so load runs again when either changes but not on ordinary
    // recomposition.
    LaunchedEffect(planId, viewModel) {
        viewModel.load(planId)
    }

    // Keyed on the message text. A null message returns at once. A new non-null message shows one
    // short toast, and then the view model is asked to consume it.
    LaunchedEffect(actionState.message) {
        val message = actionState.message ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.consumeActionMessage()
    }

    // Binding state to current lets the smart cast reach Failed.message and Loaded.overview inside
    // the branches.
    when (val current = state) {
        TripPlanOverviewViewModel.UiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PtlsColors.brandGreen)
            }
        }
        is TripPlanOverviewViewModel.UiState.Failed -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = current.message, color = PtlsColors.secondaryText)
                    Button(onClick = { viewModel.load(planId) }) {
                        Text("Retry")
                    }
                }
            }
        }
        is TripPlanOverviewViewModel.UiState.Loaded -> {
            // Remembered per viewModel and planId, so OverviewContent gets the same lambda
            // instances across recompositions until one of those keys changes.
            val onAppendDay = remember(viewModel, planId) {
                { viewModel.appendDay(planId) }
            }
            val onRecalculateAll = remember(viewModel, planId) {
                { viewModel.recalculateAll(planId) }
            }
            OverviewContent(
                overview = current.overview,
                busyKey = actionState.busyKey,
                onBack = onBack,
                onDayClick = onDayClick,
                onAppendDay = onAppendDay,
                onRecalculateAll = onRecalculateAll,
            )
        }
    }
}

/**
 * Lays out the map, overlays and drawer for a loaded overview. Generate and recalculate requests
 * go through handleGenerate, which may ask for confirmation before calling onRecalculateAll.
 */
@Composable
private fun OverviewContent(
    overview: TripPlanOverview,
    busyKey: String?,
    onBack: () -> Unit,
    onDayClick: (Long, Boolean) -> Unit,
    onAppendDay: () -> Unit,
    onRecalculateAll: () -> Unit,
) {
    // The first day without a route drives the pending-day button. It is null when every day is
    // ready or the day list is empty.
    val firstPendingDay = overview.days.firstOrNull { !it.isReady }
    // Drawer expansion is saved across configuration changes. Because planName is the saveable
    // key, expansion resets to collapsed when the name changes.
    var expanded by rememberSaveable(overview.planName) { mutableStateOf(false) }
    // The confirm-dialog flag uses plain remember, so an open dialog is not restored after a
    // configuration change.
    var showRecalcDialog by remember { mutableStateOf(false) }
    val mapTools = rememberTripPlanMapTools()

    if (showRecalcDialog) {
        RecalculateAllConfirmDialog(
            onConfirm = {
                showRecalcDialog = false
                onRecalculateAll()
            },
            onDismiss = { showRecalcDialog = false },
        )
    }
    // With no ready days, generation starts at once. Otherwise the user must confirm first. For
    // example, readyCount 0 calls onRecalculateAll directly, while readyCount 2 opens the dialog.
    val handleGenerate = {
        if (overview.readyCount == 0) {
            onRecalculateAll()
        } else {
            showRecalcDialog = true
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground),
    ) {
        // The drawer height is estimated from the box, not measured. It is 28% collapsed and 60%
        // expanded: on an 800dp-tall box that gives 224dp or 480dp. The estimate becomes the third
        // value of MapSafeAreaInsets.
        val collapsedFraction = 0.28f
        val collapsedHeight = maxHeight * collapsedFraction
        val drawerHeight = if (expanded) maxHeight * 0.60f else collapsedHeight
        // Each day yields one entry in list order, and days without a route yield an empty list.
        // The result therefore has the same length and order as overview.days.
        val polylines = overview.days.map { if (it.isReady) it.polyline else emptyList() }
        // Pending-stop markers come first, then one DAY marker for each day that has a center.
        // Days without a center are skipped but still count toward the next day's dayNumber.
        val annotations = pendingStopAnnotations(overview) +
            overview.days.mapIndexedNotNull { index, day ->
                day.center?.let {
                    // center is read as [latitude, longitude]. dayNumber is the 1-based position in
                    // overview.days, not dayIndex.
                    MapAnnotation(
                        title = day.title,
                        latitude = it[0],
                        longitude = it[1],
                        kind = MapAnnotation.Kind.DAY,
                        id = day.id.toString(),
                        dayNumber = index + 1,
                    )
                }
            }

        // The first two arguments are empty lists, so only the per-day polylines and the
        // annotations feed the map. A tap parses the annotation id back into a day id. Ids that
        // are not numbers, or that match no day, are ignored. Pending-stop and DAY annotations
        // both carry the day id, so tapping either one opens that day.
        RouteMapContainer(
            emptyList(),
            emptyList(),
            polylines,
            additionalLineStyle = AdditionalLineStyle.DayGroups,
            annotations = annotations,
            safeAreaInsets = MapSafeAreaInsets(88.dp, 64.dp, drawerHeight),
            onAnnotationClick = { annotation ->
                annotation.id?.toLongOrNull()?.let { dayId ->
                    overview.days.firstOrNull { it.id == dayId }?.let { day ->
                        onDayClick(dayId, !day.isReady)
                    }
                }
            },
            myLocationEnabled = mapTools.hasLocationPermission,
            locateRequest = mapTools.locateToken,
            satelliteLayer = mapTools.satelliteLayer,
            cameraRequest = mapTools.cameraRequest,
            modifier = Modifier.fillMaxSize(),
            fallback = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(PtlsColors.secondaryBackground),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fallback shows text unless the map is ready and the empty-route card
                    // will be drawn over the center. When the map is unavailable it shows
                    // AMapBootstrap's reason; otherwise it shows the no-route text.
                    if (!AMapBootstrap.isReady() || !TripPlanOverviewPresentation.showsEmptyCard(overview)) {
                        Text(
                            text = if (AMapBootstrap.isReady()) "这个计划还没有路线" else AMapBootstrap.unavailableReason(),
                            color = PtlsColors.secondaryText,
                        )
                    }
                }
            },
        )

        // Top title pill.
        PtlsMapTopPill(
            title = overview.planName,
            subtitle = "共 ${overview.days.size} 天",
            onBack = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 14.dp, top = 18.dp)
                .widthIn(max = 260.dp),
        )

        // The tool rail receives the polylines of all ready days flattened into a single point
        // list, with no break between days.
        TripPlanMapToolRail(
            tools = mapTools,
            routeLine = overview.days.flatMap { if (it.isReady) it.polyline else emptyList() },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 18.dp, end = 12.dp),
        )

        // The empty-route card is lifted by 60% of the collapsed drawer height, so on an 800dp box
        // its bottom padding is about 134dp.
        if (TripPlanOverviewPresentation.showsEmptyCard(overview)) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(bottom = collapsedHeight * 0.6f)
                    .padding(horizontal = 36.dp)
                    .shadow(10.dp, PtlsShapes.xl)
                    .background(PtlsColors.raisedSurface, PtlsShapes.xl)
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "还没有生成路线",
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    TripPlanOverviewPresentation.emptyCardText(overview),
                    color = PtlsColors.secondaryText,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
                // busyKey "recalculate" marks a running generate-all and switches the label. Any
                // non-null busyKey disables the button.
                if (TripPlanOverviewPresentation.canGenerateAll(overview)) {
                    PtlsPrimaryButton(
                        text = if (busyKey == "recalculate") "正在生成" else "生成全部路线",
                        onClick = handleGenerate,
                        enabled = busyKey == null,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .fillMaxWidth(),
                    )
                }
            }
        }
        // When expanded, heightIn caps the drawer at 60% of the box. When collapsed, the cap is
        // the full height, so the drawer sizes to its content, and drawerHeight above is only an
        // estimate of that size.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = if (expanded) maxHeight * 0.60f else maxHeight)
                .shadow(12.dp, PtlsShapes.sheet)
                .background(PtlsColors.surfaceCard, PtlsShapes.sheet)
                .navigationBarsPadding()
                .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PtlsDrawerToggle(
                expanded = expanded,
                onToggle = { expanded = !expanded },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = TripPlanOverviewPresentation.sheetTitle(overview),
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = TripPlanOverviewPresentation.sheetSubtitle(overview),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                )
            }
            // Expanded, the days form a vertical scrolling list that takes the drawer's remaining
            // height through weight. Collapsed, they form a horizontal row of cards that ends with
            // the add-day card.
            if (expanded) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    overview.days.forEachIndexed { index, day ->
                        OverviewDayRow(index + 1, day) { onDayClick(day.id, !day.isReady) }
                    }
                }
            } else {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by day id, so each card keeps its item identity when days are inserted
                    // or moved. index + 1 is the list position shown on the badge.
                    itemsIndexed(overview.days, key = { _, day -> day.id }) { index, day ->
                        OverviewDayCard(index + 1, day) { onDayClick(day.id, !day.isReady) }
                    }
                    item {
                        // The add-day card is disabled during any busy action. Its in-progress
                        // label appears only while busyKey is "day-new".
                        AddDayCard(
                            busy = busyKey != null,
                            isAdding = busyKey == "day-new",
                            onClick = onAppendDay,
                        )
                    }
                }
            }
            // The label changes only for the "recalculate" action. Another busy key still disables
            // the button but keeps its normal label.
            val recalculateLabel = if (busyKey == "recalculate") "正在重算" else "全部重算"
            // Recalculation needs no running action, at least one day, and canGenerateAll to hold.
            val recalculateEnabled = busyKey == null && overview.days.isNotEmpty() &&
                TripPlanOverviewPresentation.canGenerateAll(overview)
            // The label uses the day's dayIndex, while badges and map markers number days by list
            // position.
            val pendingLabel = firstPendingDay?.let { "去生成第 ${it.dayIndex} 天的路线" }
            // Measures the pending label in bodyLarge at the current density and converts pixels
            // to dp. It then compares that width with this box's maxWidth to pick the stacked or
            // row layout.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val textMeasurer = rememberTextMeasurer()
                val labelStyle = MaterialTheme.typography.bodyLarge
                val density = LocalDensity.current
                // Stack the actions when the pending-day label is too wide for its share of the row.
                if (pendingLabel != null && planOverviewActionsStacked(
                        with(density) { textMeasurer.measure(pendingLabel, labelStyle).size.width.toDp() }.value,
                        maxWidth.value,
                    )
                ) {
                    // Stacked layout: both buttons fill the width, and the pending-day action
                    // comes first.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PtlsPrimaryButton(
                            text = pendingLabel!!,
                            onClick = { onDayClick(firstPendingDay!!.id, true) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = busyKey == null,
                        )
                        PtlsSecondaryButton(
                            text = recalculateLabel,
                            onClick = handleGenerate,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = recalculateEnabled,
                        )
                    }
                } else {
                    // Side-by-side layout: the 9dp gap and the weights 1 and 1.2 match the split
                    // that planOverviewActionsStacked assumes. With no pending day, the
                    // recalculate button alone fills the row.
                    Row(horizontalArrangement = Arrangement.spacedBy(PLAN_OVERVIEW_ACTION_GAP_DP.dp)) {
                        PtlsSecondaryButton(
                            text = recalculateLabel,
                            onClick = handleGenerate,
                            modifier = Modifier.weight(1f),
                            enabled = recalculateEnabled,
                        )
                        if (pendingLabel != null) {
                            PtlsPrimaryButton(
                                text = pendingLabel,
                                onClick = { onDayClick(firstPendingDay!!.id, true) },
                                modifier = Modifier.weight(PLAN_OVERVIEW_PRIMARY_WEIGHT),
                                enabled = busyKey == null,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed-width day card for the horizontal row. It shows the badge, a one-line title and the
 * presentation meta, and the whole card is clickable.
 */
@Composable
private fun OverviewDayCard(index: Int, day: TripPlanOverviewDay, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(132.dp)
            .shadow(3.dp, PtlsShapes.large)
            .background(PtlsColors.raisedSurface, PtlsShapes.large)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            DayBadge(index, day)
            Text(
                text = day.title,
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        // The meta text is brand green for ready days and tertiary for the others, and is cut to
        // one line.
        Text(
            text = TripPlanOverviewPresentation.dayCardMeta(day),
            color = if (day.isReady) PtlsColors.brandGreen else PtlsColors.tertiaryText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun OverviewDayRow(index: Int, day: TripPlanOverviewDay, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, PtlsShapes.large)
            .background(PtlsColors.raisedSurface, PtlsShapes.large)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        DayBadge(index, day)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = day.title,
                color = PtlsColors.bodyText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins a stop count, kept only when it is positive, with the presentation meta. For
            // example, stopCount 3 gives "3 个停靠点 · " followed by the meta, while a stopCount of 0
            // or null leaves the meta alone.
            val meta = listOfNotNull(
                day.stopCount?.takeIf { count -> count > 0 }?.let { count -> "$count 个停靠点" },
                TripPlanOverviewPresentation.dayCardMeta(day),
            ).joinToString(" · ")
            Text(
                text = meta,
                color = PtlsColors.tertiaryText,
                fontSize = 12.sp,
            )
        }
        // Status chip: green text on a light green background for ready days, and secondary text
        // on a faint fill otherwise.
        Text(
            text = if (day.isReady) "已生成" else "待生成",
            color = if (day.isReady) PtlsColors.brandGreen else PtlsColors.secondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .background(
                    if (day.isReady) PtlsColors.brandGreenLight.copy(alpha = 0.12f) else Color(0x0F1F1D1A),
                    PtlsShapes.pill,
                )
                .padding(horizontal = 9.dp, vertical = 3.dp),
        )
    }
}

/**
 * The badge color comes from RouteGroupPalette by the 1-based list position, the same number given
 * to map markers. Ready days get a filled badge with white text; other days get an outlined badge
 * with text in the group color.
 */
@Composable
private fun DayBadge(index: Int, day: TripPlanOverviewDay) {
    val color = Color(RouteGroupPalette.color(index))
    Box(
        modifier = Modifier
            .height(20.dp)
            .widthIn(min = 30.dp)
            .background(if (day.isReady) color else PtlsColors.raisedSurface, PtlsShapes.pill)
            .border(1.5.dp, color, PtlsShapes.pill)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = TripPlanCopy.dayLabel(day.dayIndex),
            color = if (day.isReady) Color.White else color,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/**
 * Dashed-style add-day tile shown at the end of the collapsed card row. Clicks are disabled while
 * busy, and isAdding switches its label.
 */
@Composable
private fun AddDayCard(busy: Boolean, isAdding: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(96.dp)
            .height(58.dp)
            .border(1.5.dp, PtlsColors.brandGreenLight.copy(alpha = 0.4f), PtlsShapes.large)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = PtlsColors.brandGreen,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = if (isAdding) "新增中" else "加一天",
            color = PtlsColors.brandGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Only days that are not ready contribute, one annotation per unrouted stop. groupNumber is the
 * day's 1-based position in the list, matching the dayNumber on DAY annotations, and id is the day id
 * used by the tap handler.
 */
internal fun pendingStopAnnotations(overview: TripPlanOverview): List<MapAnnotation> =
    overview.days.withIndex()
        .filterNot { (_, day) -> day.isReady }
        .flatMap { (dayIndex, day) ->
            day.unroutedStops.map { stop ->
                MapAnnotation(
                    title = stop.title,
                    latitude = stop.latitude,
                    longitude = stop.longitude,
                    kind = MapAnnotation.Kind.PENDING_STOP,
                    id = day.id.toString(),
                    description = "这一天还没有生成路线",
                    groupNumber = dayIndex + 1,
                )
            }
        }

/**
 * This value is both the Row's spacing and the width subtracted first in
 * planOverviewActionsStacked. Keep the two in step.
 */
private const val PLAN_OVERVIEW_ACTION_GAP_DP = 9f
/**
 * Horizontal space inside the primary button that the label cannot use.
 */
private const val PLAN_OVERVIEW_BUTTON_PADDING_DP = 32f
/**
 * Weight of the primary button against the secondary button's weight of 1.
 */
private const val PLAN_OVERVIEW_PRIMARY_WEIGHT = 1.2f

/** True when the primary label no longer fits its weighted share of the action row. */
internal fun planOverviewActionsStacked(
    labelWidthDp: Float,
    rowWidthDp: Float,
): Boolean {
    // Example: a 360dp row leaves 351dp after the gap, the primary share is 351 × 1.2 / 2.2 ≈
    // 191.5dp, and about 159.5dp remains after padding. A 170dp label therefore stacks, while a
    // 150dp label does not.
    val rowWidth = rowWidthDp - PLAN_OVERVIEW_ACTION_GAP_DP
    val primaryWidth = rowWidth * PLAN_OVERVIEW_PRIMARY_WEIGHT / (PLAN_OVERVIEW_PRIMARY_WEIGHT + 1f)
    val primaryAvailable = primaryWidth - PLAN_OVERVIEW_BUTTON_PADDING_DP
    return labelWidthDp > primaryAvailable
}

/**
 * Renders one position of a list as an OverviewDayCard numbered from 1, and forwards clicks to
 * onDayClick through a remembered DayClickAction.
 */
internal class DayItemContent(
    private val items: List<*>,
    private val onDayClick: (Long, Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Items must be TripPlanOverviewDay; any other element throws ClassCastException when it
        // is cast.
        val day = items[index] as TripPlanOverviewDay
        val dayNo = index + 1
        // Keyed on onDayClick and day, so a new click action is built only when the callback or
        // the day value changes.
        val onClick = remember(onDayClick, day) {
            DayClickAction(onDayClick, day)
        }
        OverviewDayCard(
            index = dayNo,
            day = day,
            onClick = onClick,
        )
    }
}
