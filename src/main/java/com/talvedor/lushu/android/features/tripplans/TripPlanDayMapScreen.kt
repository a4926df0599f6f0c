/*
 * Renders one day of a trip plan as a full-screen map with three bottom-sheet modes: a read-only
 * preview, an editing workbench and a candidate picker for adding stops. The view model supplies
 * the plan, the day's map payload and candidate state as flows. The screen keeps a local draft of
 * the stop order that is reset from each new payload, and reordering the draft queues a save back
 * through the view model. Map markers, top pills, the tool rail, sheet heights and first-run
 * guides are all recomputed on each recomposition from that draft plus the collected state.
 * One-shot events (day navigation, toast messages) are acted on and then consumed so they fire
 * once.
 */
package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.core.map.AMapBootstrap
import com.talvedor.lushu.android.core.map.AdditionalLineStyle
import com.talvedor.lushu.android.core.map.AmapNavigator
import com.talvedor.lushu.android.core.map.MapAnnotation
import com.talvedor.lushu.android.core.map.MapSafeAreaInsets
import com.talvedor.lushu.android.core.map.RouteMapContainer
import com.talvedor.lushu.android.ui.components.FirstRunGuideOverlay
import com.talvedor.lushu.android.ui.components.FirstRunGuideStep
import com.talvedor.lushu.android.ui.components.GuideTarget
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsMapMetricPill
import com.talvedor.lushu.android.ui.components.PtlsMapTopPill
import com.talvedor.lushu.android.ui.components.rememberGuideAnchors
import com.talvedor.lushu.android.ui.theme.PtlsColors
import java.util.Locale

/**
 * Has the same text as the literal passed as the candidate sheet's official hint when the plan has
 * no routeId.
 */
const val TRIP_PLAN_BLANK_OFFICIAL_HINT = "搜索店名或地点，就能加进这一天。"

/**
 * Loads the day whenever planId, dayId or the view model change, and reports day switches to the
 * caller through onDayChange rather than changing dayId itself. initialEditing picks the mode the
 * screen returns to each time a payload arrives.
 */
@Composable
fun TripPlanDayMapScreen(
    planId: Long,
    dayId: Long,
    initialEditing: Boolean = false,
    viewModel: TripPlanDayMapViewModel,
    onBack: () -> Unit,
    onDayChange: (Long) -> Unit = {},
) {
    val anchors = rememberGuideAnchors()
    val state by viewModel.uiState.collectAsState()
    val candidateState by viewModel.candidateState.collectAsState()
    val dayNavigation by viewModel.dayNavigation.collectAsState()
    val context = LocalContext.current
    // Keyed on planId, dayId and the view model so that switching days starts with no selection,
    // no pending order change and a collapsed preview sheet.
    var selectedId by rememberSaveable(planId, dayId, viewModel) { mutableStateOf<String?>(null) }
    // The editable stop order. It is a plain remember, so it is refilled from the payload by the
    // effect below rather than restored from saved state.
    var draftStops by remember(planId, dayId, viewModel) { mutableStateOf<List<TripPlanPolyline.Stop>>(emptyList()) }
    var dirty by rememberSaveable(planId, dayId, viewModel) { mutableStateOf(false) }
    var editing by rememberSaveable(planId, dayId, initialEditing, viewModel) { mutableStateOf(initialEditing) }
    // Keyed only on the view model, so a stop chosen for the move-to-day dialog survives a day
    // switch until the dialog clears it.
    var selectedBackupStop by remember(viewModel) { mutableStateOf<TripPlanPolyline.Stop?>(null) }
    var handleExpanded by rememberSaveable(planId, dayId, viewModel) { mutableStateOf(false) }
    val mapTools = rememberTripPlanMapTools()

    // System back closes the candidate picker first; when it is closed, back is left to the
    // enclosing navigation.
    BackHandler(candidateState.isOpen) { viewModel.closeCandidates() }

    LaunchedEffect(planId, dayId, viewModel) { viewModel.load(planId, dayId) }
    // Every new payload discards local reordering: the draft is replaced by the server stops, the
    // dirty flag is cleared and editing returns to initialEditing, even if the user had toggled
    // it.
    LaunchedEffect(state.payload) {
        state.payload?.let {
            draftStops = it.stops
            dirty = false
            editing = initialEditing
        }
    }
    // Consumes the event before calling onDayChange so a recomposition with the same value cannot
    // trigger a second navigation.
    LaunchedEffect(dayNavigation) {
        dayNavigation?.let {
            viewModel.consumeDayNavigation()
            onDayChange(it)
        }
    }
    // The message is consumed right after the toast is shown; keying on the message means the same
    // text shows again only after it has been cleared.
    LaunchedEffect(state.dayMessage) {
        state.dayMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeDayMessage()
        }
    }
    var balancePanelExpanded by rememberSaveable(viewModel) { mutableStateOf(false) }
    var sheetExpanded by rememberSaveable(viewModel) { mutableStateOf(false) }
    BoxWithConstraints(Modifier
        .fillMaxSize()
        .background(PtlsColors.pageBackground)) {
        val contentHeight = maxHeight
        // Sheet heights are fractions of the available height. With 800dp, the workbench is 224dp
        // collapsed or 496dp expanded, and the candidate sheet is 288dp or 496dp.
        val workbenchSheetHeight = contentHeight * if (balancePanelExpanded) 0.62f else 0.28f
        val candidateSheetHeight = contentHeight * if (sheetExpanded) 0.62f else 0.36f
        // Order matters: an open candidate sheet takes precedence over editing, which takes
        // precedence over the preview sheet's expanded or collapsed height. This keeps the map's
        // bottom inset matched to whichever sheet is on top.
        val mapBottomPadding = when {
            candidateState.isOpen -> candidateSheetHeight
            editing -> workbenchSheetHeight
            handleExpanded -> 286.dp
            else -> 138.dp
        }
        val payload = state.payload
        val highlightedCandidate = candidateState.candidates.firstOrNull { it.id == candidateState.selectedId }
        val currentDay = state.plan?.days?.firstOrNull { it.id == dayId }
        // Derives every status flag used below from the draft and the view-model state. Passing
        // dirty as hasOrderChanges lets it tell a stale route from the current one.
        val workbench = TripPlanWorkbenchState.from(
            routeReady = payload?.isUserRouteReady == true,
            stops = draftStops,
            hasOrderChanges = dirty,
            editing = editing,
            isGenerating = state.isGenerating,
            isSavingOrder = state.isSavingOrder,
            hasRouteFailure = state.routeFailure != null,
            stopBusy = state.busyStopId != null,
            dayIndex = currentDay?.dayIndex,
            distanceMeters = currentDay?.distanceMeters,
            durationSeconds = currentDay?.durationSeconds,
        )
        // The workbench only shows when there is a payload and the candidate picker is closed,
        // even if editing is true.
        val activeEditing = editing && !candidateState.isOpen && payload != null
        // The user route is drawn only when the workbench says it is current; otherwise the main
        // line is empty and only the muted official line shows.
        val polyline = when {
            workbench.showsUserRoute -> payload?.userPolyline.orEmpty()
            else -> emptyList()
        }
        // After a reorder (dirty) the start and end markers fall back to the official polyline,
        // because the stored user route no longer matches the draft. Candidate markers are
        // appended after the stop markers.
        val annotations = (payload?.let { mapPayload ->
            annotations(
                payload = mapPayload,
                stops = draftStops,
                selectedId = selectedId,
                hasCurrentUserRoute = !dirty,
                blockedStopIds = state.routeFailure?.blockedStopIds ?: emptySet(),
            )
        } ?: emptyList()) + candidateAnnotations(candidateState, draftStops)
        // The top inset grows while the editing header and day strip are shown, so camera fitting
        // keeps the route clear of them.
        RouteMapContainer(
            polyline = polyline,
            // The official line is drawn muted under the user's route.
            additionalLines = listOf(payload?.officialPolyline.orEmpty()),
            additionalLineStyle = AdditionalLineStyle.Selection,
            safeAreaInsets = MapSafeAreaInsets(
                top = if (editing && !candidateState.isOpen) 150.dp else 96.dp,
                bottom = mapBottomPadding,
            ),
            annotations = annotations,
            onAnnotationClick = { annotation ->
                val id = annotation.id
                if (id?.startsWith("candidate:") == true) viewModel.selectCandidate(id.removePrefix("candidate:")) else selectedId = id
            },
            cameraRequest = mapTools.cameraRequest,
            myLocationEnabled = mapTools.hasLocationPermission,
            locateRequest = mapTools.locateToken,
            satelliteLayer = mapTools.satelliteLayer,
            fallback = { MapFallback(state) },
        )

        if (state.isGenerating) GeneratingMapOverlay()

        // Passes the first navigation point as the start, the last as the end and the rest as
        // waypoints. With four points p0..p3 that gives start p0, end p3 and waypoints p1 and p2.
        // Fewer than two points does nothing.
        val navigateRoute: () -> Unit = {
            payload?.let { mapPayload ->
                val nav = tripPlanNavigationPoints(draftStops, mapPayload.userPolyline)
                if (nav.size >= 2) {
                    val result = AmapNavigator.openRoutePlan(
                        context = context,
                        start = nav.first(),
                        end = nav.last(),
                        waypoints = nav.drop(1).dropLast(1),
                    )
                    // Shows a toast only when the navigator returns a hint for the user.
                    result.userHint?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                }
            }
        }

        when {
            // Picks one of three headers: the editing header, the candidate header (only when a
            // payload exists) and a generic header that also covers loading.
            activeEditing -> {
                // The title prefixes the day index when the day is found in the plan and appends
                // the workbench's status suffix.
                PtlsMapTopPill(
                    title = (currentDay?.let { "第 ${it.dayIndex} 天" } ?: "这一天") + " · ${workbench.titleSuffix}",
                    subtitle = TripPlanWorkbenchState.routeEndsText(draftStops),
                    onBack = onBack,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 14.dp, top = 18.dp)
                        .widthIn(max = 240.dp),
                )
            }
            candidateState.isOpen && payload != null -> {
                val dayLabel = currentDay?.let { "第 ${it.dayIndex} 天" }
                val endpoints = TripPlanWorkbenchState.routeEndsText(draftStops)
                // listOfNotNull drops a missing day label or endpoint text, so the subtitle never
                // has a dangling separator.
                val subtitle = listOfNotNull(dayLabel, endpoints).joinToString(" · ")
                PtlsMapTopPill(
                    title = "添加游玩点",
                    subtitle = subtitle,
                    onBack = viewModel::closeCandidates,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 14.dp, top = 18.dp)
                        .widthIn(max = 240.dp),
                )
            }
            else -> PtlsMapTopPill(
                title = when {
                    // In this branch an open picker means the payload is still null, which is why
                    // the candidate title is repeated here.
                    candidateState.isOpen -> "添加游玩点"
                    editing -> "规划这一天"
                    else -> state.plan?.planName?.takeIf { it.isNotBlank() } ?: "单日路线"
                },
                subtitle = when {
                    candidateState.isOpen -> "官方推荐"
                    // Subtitle priority: candidate picker, then generation in progress, then route
                    // failure, then editing. After these, a non-blank plan name yields a day-based
                    // label, and a blank name yields a fixed fallback.
                    state.isGenerating -> "正在生成路线"
                    state.routeFailure != null -> "路线生成失败"
                    editing -> "编辑模式"
                    else -> state.plan?.planName?.takeIf { it.isNotBlank() }?.let {
                        currentDay?.let { value ->
                            "第 ${value.dayIndex} 天 · 单日路线"
                        } ?: "单日路线"
                    } ?: "看图模式"
                },
                onBack = { if (candidateState.isOpen) viewModel.closeCandidates() else onBack() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 14.dp, top = 18.dp)
                    .widthIn(max = 170.dp),
            )
        }
        if (payload != null) {
            if (activeEditing) {
                // The status badge appears only when the workbench state produces one.
                workbench.badge?.let { badge ->
                    TripPlanWorkbenchStatusPill(
                        badge = badge,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(top = 18.dp, end = 14.dp),
                    )
                }
                // Day switching is disabled while the workbench is locked or an order save or day
                // mutation is running, so a switch cannot race those requests.
                TripPlanWorkbenchDayStrip(
                    days = state.plan?.days.orEmpty(),
                    selectedDayId = dayId,
                    alertDayText = workbench.activeDayChipText,
                    hasAlert = workbench.activeDayChipAlert,
                    disabled = workbench.locked || state.isSavingOrder || state.isMutatingDay,
                    onSelectDay = onDayChange,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 14.dp, top = 74.dp, end = 14.dp)
                        .fillMaxWidth(),
                )
            } else if (candidateState.isOpen) {
                // Distance is shown only when the user route is current; otherwise the pill shows
                // the stop count with a pending label.
                val routeSummary = currentDay
                    ?.distanceMeters
                    ?.takeIf { workbench.showsUserRoute }
                    ?.let { meters -> "现 ${tripPlanDistanceKmText(meters)}km" }
                PtlsMapMetricPill(
                    primary = routeSummary ?: "${workbench.activeStopCount} 个点",
                    secondary = routeSummary?.let { "${workbench.activeStopCount} 个点" } ?: "待生成",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 18.dp, end = 14.dp),
                )
            } else {
                // In view mode the distance appears only when navigation is available. The label
                // shows the route endpoints with the arrow spacing tightened, or the over-limit
                // count, or a pending label.
                val routeSummary = currentDay
                    ?.distanceMeters
                    ?.takeIf { workbench.startNavigationVisible }
                    ?.let { meters -> "${tripPlanDistanceKmText(meters)}km" }
                TripPlanViewModePill(
                    value = routeSummary ?: "${workbench.activeStopCount} 个点",
                    label = routeSummary?.let {
                        TripPlanWorkbenchState.routeEndsText(draftStops).replace(" → ", "→")
                    } ?: if (workbench.overLimit) {
                        "超上限 ${workbench.overflowStopIds.size} 个"
                    } else {
                        "路线待生成"
                    },
                    onClick = { editing = true },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 18.dp, end = 14.dp),
                )
            }
            if (!candidateState.isOpen) {
                // The tool rail uses the user polyline once it has at least two points; otherwise
                // it uses the official one.
                val toolRoute = payload.userPolyline.takeIf { it.size >= 2 } ?: payload.officialPolyline
                TripPlanMapToolRail(
                    tools = mapTools,
                    routeLine = toolRoute,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = if (activeEditing) 124.dp else 78.dp, end = 12.dp),
                )
            }
            if (candidateState.isOpen) {
                // The candidate picker replaces the other sheets while open, and its height
                // follows sheetExpanded.
                TripPlanCandidateSheet(
                    state = candidateState,
                    selectedCandidate = highlightedCandidate,
                    onSearch = { query -> viewModel.searchCandidates(planId, query) },
                    onModeChange = { mode -> viewModel.selectCandidateMode(planId, mode) },
                    onSelect = { candidate -> viewModel.selectCandidate(candidate.id) },
                    onAdd = { candidate ->
                        viewModel.addCandidate(
                            planId = planId,
                            dayId = dayId,
                            candidate = candidate,
                            sortOrder = draftStops.size + 1,
                            insertAfter = suggestInsertion(candidate.latitude, candidate.longitude, draftStops),
                        )
                    },
                    onClose = viewModel::closeCandidates,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    existingStops = draftStops,
                    guideAnchors = anchors,
                    officialHint = if (state.plan?.routeId == null) {
                        "搜索店名或地点，就能加进这一天。"
                    } else {
                        null
                    },
                    insertSuggestion = highlightedCandidate?.let {
                        // Recomputed on each recomposition from the highlighted candidate and the
                        // current draft.
                        suggestInsertion(it.latitude, it.longitude, draftStops)
                    },
                    expanded = sheetExpanded,
                    onExpandedChange = { sheetExpanded = it },
                    maxHeight = candidateSheetHeight,
                )
            } else if (activeEditing) {
                // The editing workbench reads from the draft order and the view-model status
                // fields, and every mutation goes through the view model.
                TripPlanWorkbenchSheet(
                    anchors = anchors,
                    state = workbench,
                    expanded = balancePanelExpanded,
                    onExpandedChange = { balancePanelExpanded = it },
                    days = state.plan?.days.orEmpty(),
                    selectedDayId = dayId,
                    stops = draftStops,
                    selectedStopId = selectedId,
                    saving = state.isSavingOrder,
                    busyStopId = state.busyStopId,
                    routeFailure = state.routeFailure,
                    message = state.actionMessage,
                    onSelectStop = { stop -> selectedId = stop.id },
                    onMoveStop = { sourceId, delta ->
                        TripPlanWorkbenchPolicy.moveStop(draftStops, sourceId, delta).let { moved ->
                            if (moved !== draftStops) {
                                // The draft, the dirty flag and the queued save are updated
                                // together so the map and the workbench show the unsaved order at
                                // once.
                                draftStops = moved
                                dirty = true
                                viewModel.queueOrderSave(planId, dayId, moved)
                            }
                        }
                    },
                    onRequestBackup = { selectedBackupStop = it },
                    onRequestAdd = { viewModel.openCandidates(planId) },
                    onSetBackup = { stop ->
                        viewModel.setStopBackup(
                            planId = planId,
                            dayId = dayId,
                            stop = stop,
                            sortOrder = draftStops.indexOfFirst { it.id == stop.id }.coerceAtLeast(0) + 1,
                        )
                    },
                    onRequestBalance = {
                        selectedId = TripPlanWorkbenchPolicy.overflowRouteStopIds(draftStops).firstOrNull()
                        balancePanelExpanded = true
                    },
                    onRecalculate = { viewModel.recalculate(planId, dayId, draftStops) },
                    onDismissRouteFailure = {
                        selectedId = state.routeFailure?.toStopId ?: state.routeFailure?.fromStopId
                        viewModel.dismissRouteFailure()
                        balancePanelExpanded = true
                    },
                    onInsertDayBefore = { dayIndex -> viewModel.insertDay(planId, dayIndex) },
                    onDeleteDay = { viewModel.requestDeleteDay(planId, dayId) },
                    atomicDayMutationSupported = state.plan?.supportsAtomicDayMutation == true,
                    dayMutating = state.isMutatingDay,
                    onRetry = { viewModel.recalculate(planId, dayId, draftStops) },
                    expandedHeight = workbenchSheetHeight,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            } else {
                // Joins whichever of distance and duration exist. If neither exists the empty
                // string becomes null, and the sheet gets no summary.
                val overviewStats = currentDay
                    ?.takeIf { workbench.startNavigationVisible }
                    ?.let { day ->
                        listOfNotNull(
                            day.distanceMeters?.let { "${tripPlanDistanceKmText(it)}km" },
                            day.durationSeconds?.let { "约 ${tripPlanDurationHourText(it)}" },
                        ).joinToString(" · ").takeIf { it.isNotEmpty() }
                    }
                // The preview sheet is the default mode, and its navigation button uses
                // navigateRoute.
                TripPlanDayPreviewSheet(
                    stops = draftStops,
                    selectedStopId = selectedId,
                    hasRoute = workbench.startNavigationVisible,
                    status = payload.routeStatus,
                    summary = overviewStats,
                    onStartNavigation = navigateRoute,
                    onStopClick = { selectedId = it.id },
                    expanded = handleExpanded,
                    onExpandedChange = { handleExpanded = it },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
        // Shown only in the editing workbench with at least one stop, so the drag-handle anchor it
        // points at exists.
        FirstRunGuideOverlay(
            guideKey = "trip-plan-editor",
            enabled = payload != null && editing && !candidateState.isOpen && draftStops.isNotEmpty(),
            headerLabel = "出行计划 · 编辑引导",
            headerIcon = PtlsFinalIcon.ActDrag,
            anchors = anchors,
            modifier = Modifier.fillMaxSize(),
            steps = listOf(
                FirstRunGuideStep(
                    "长按拖动调整顺序",
                    "长按左侧把手上下拖动，改这一天的游玩顺序；想把某个点挪到另一天，点它右侧的「⋯」，选「移到别天」再挑日期。",
                    GuideTarget.Bottom,
                    "拖动排序把手",
                    "trip-plan-drag-handle",
                ),
            ),
        )
        // Waits until candidates finish loading so the tabs anchor is laid out.
        FirstRunGuideOverlay(
            guideKey = "trip-plan-add-stop",
            enabled = candidateState.isOpen && !candidateState.isLoading,
            headerLabel = "加点 · 引导",
            headerIcon = PtlsFinalIcon.MapAddPin,
            anchors = anchors,
            modifier = Modifier.fillMaxSize(),
            steps = listOfNotNull(
                FirstRunGuideStep(
                    "先看官方推荐",
                    "这里是攻略作者实地踩点、带讲解词的推荐点，优先从这里加；找不到想去的，再切到「搜索地图」搜索更多地点。",
                    GuideTarget.Bottom,
                    "官方推荐 / 搜索地图",
                    "trip-plan-candidate-tabs",
                ),
                if (candidateState.candidates.any { it.isAlreadyInPlan }) {
                    FirstRunGuideStep(
                        "留意「已安排」",
                        "标记“已安排”的点已经在当天路线里，不能重复加入。",
                        GuideTarget.Center,
                        "已安排的点",
                        "trip-plan-arranged-poi",
                    )
                } else {
                    null
                },
            ),
        )
    }
    // The dialog appears only if the day awaiting deletion is still in the loaded plan.
    state.deleteConfirmation?.let { confirmation ->
        state.plan?.days?.firstOrNull { it.id == confirmation.dayId }?.let { day ->
            TripPlanDeleteDayDialog(
                day,
                confirmation.stopCount,
                state.isMutatingDay,
                viewModel::dismissDeleteConfirmation,
            ) { viewModel.confirmDeleteDay(planId, confirmation.dayId) }
        }
    }
    // Opened from the workbench's backup request. Both dismissing and confirming clear the chosen
    // stop before the view model moves it to the target day.
    selectedBackupStop?.let { stop ->
        state.plan?.let { plan ->
            TripPlanMoveStopDayDialog(
                stop.title,
                plan.startDate,
                plan.days,
                dayId,
                { selectedBackupStop = null },
            ) { targetDay ->
                selectedBackupStop = null
                viewModel.moveStopToDay(planId, dayId, stop, targetDay)
            }
        }
    }
}

/**
 * Content shown in place of the map. Priority is loading, then map SDK not ready (with its
 * reason), then the view-model error, and finally the empty-day prompt.
 */
@Composable
private fun MapFallback(state: TripPlanDayMapViewModel.UiState) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            state.isLoading -> CircularProgressIndicator(color = PtlsColors.brandGreen)
            !AMapBootstrap.isReady() -> Text(
                AMapBootstrap.unavailableReason(),
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
            state.errorText != null -> Text(
                state.errorText,
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> Text(
                "这一天还没有路线，先添加几个游玩点再生成",
                color = PtlsColors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A translucent tint over the whole map with a centered spinner and a pill label while a route is
 * being generated.
 */
@Composable
private fun GeneratingMapOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFECE3CD).copy(alpha = 0.42f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = PtlsColors.brandGreen,
                strokeWidth = 4.dp,
                trackColor = PtlsColors.brandMountain.copy(alpha = 0.18f),
            )
            Text(
                text = "正在生成最优路线…",
                modifier = Modifier
                    .background(
                        color = PtlsColors.brandDark.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(999.dp),
                    )
                    .padding(horizontal = 15.dp, vertical = 7.dp),
                color = PtlsColors.inverseText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Returns markers only while the picker is open, and skips candidates without coordinates, which
 * makes the non-null assertions below safe to reach.
 */
private fun candidateAnnotations(
    state: TripPlanCandidateUiState,
    orderedStops: List<TripPlanPolyline.Stop>,
): List<MapAnnotation> {
    if (!state.isOpen) return emptyList()
    return state.candidates
        .filter { it.hasCoordinate }
        .map { candidate ->
            val selected = candidate.id == state.selectedId
            // The insertion suggestion is computed only for the selected candidate; the others get
            // a null distance text.
            val distance = if (selected) {
                suggestInsertion(candidate.latitude, candidate.longitude, orderedStops)
            } else {
                null
            }
            // The "candidate:" id prefix keeps these markers apart from stop markers in the map
            // click handler.
            MapAnnotation(
                title = candidate.title,
                latitude = candidate.latitude!!,
                longitude = candidate.longitude!!,
                kind = MapAnnotation.Kind.CANDIDATE,
                id = "candidate:${candidate.id}",
                selected = selected,
                poiType = candidate.poiType,
                description = candidateMapDistanceText(distance),
            )
        }
}

/**
 * Builds start and end markers from the visible route and numbered markers for the day's stops.
 * Route points are arrays read as index 0 for latitude and 1 for longitude.
 */
private fun annotations(
    payload: TripPlanPolyline.DayMapPayload,
    stops: List<TripPlanPolyline.Stop>,
    selectedId: String?,
    hasCurrentUserRoute: Boolean,
    blockedStopIds: Set<String>,
): List<MapAnnotation> {
    val anchors = mutableListOf<MapAnnotation>()
    // The user route is used only when it is ready and the draft has no unsaved reorder; otherwise
    // the official route supplies the endpoints.
    val visibleRoute = if (payload.isUserRouteReady && hasCurrentUserRoute) payload.userPolyline else payload.officialPolyline
    visibleRoute.firstOrNull()?.let {
        anchors += MapAnnotation("起点", it[0], it[1], MapAnnotation.Kind.START)
    }
    // An end marker needs a second point, so a one-point route gets only a start marker and an
    // empty route gets neither.
    if (visibleRoute.size > 1) visibleRoute.last().let {
        anchors += MapAnnotation("终点", it[0], it[1], MapAnnotation.Kind.END)
    }
    // Skipped stops are dropped case-insensitively before numbering, so sequence numbers have no
    // gaps. For A, B (skipped) and C, A is 1 and C is 2.
    stops
        .filter { it.hasCoordinate && it.stopStatus?.lowercase(Locale.ROOT) != "skipped" }
        .forEachIndexed { index, stop ->
            anchors += MapAnnotation(
                title = stop.title,
                latitude = stop.latitude!!,
                longitude = stop.longitude!!,
                kind = if (blockedStopIds.contains(stop.id)) MapAnnotation.Kind.ERROR else MapAnnotation.Kind.NORMAL,
                id = stop.id,
                selected = stop.id == selectedId,
                poiType = stop.poiType?.takeIf { it.isNotBlank() } ?: "99",
                sequence = index + 1,
            )
        }
    return anchors
}

/**
 * Prefers the day's stops as navigation points, keeping only those with coordinates, navigation
 * enabled and a planned status (a null status counts as planned). With fewer than two such stops
 * it falls back to every point of the user polyline. An empty polyline yields an empty list, which
 * navigateRoute ignores.
 */
fun tripPlanNavigationPoints(
    stops: List<TripPlanPolyline.Stop>,
    userPolyline: List<DoubleArray>,
): List<AmapNavigator.NavPoint> =
    stops
        .filter { stop ->
            stop.hasCoordinate &&
                stop.navigationEnabled &&
                (stop.stopStatus?.lowercase(Locale.ROOT) ?: "planned") == "planned"
        }
        .map { stop ->
            AmapNavigator.NavPoint(
                name = stop.title.orEmpty().ifBlank { "途经点" },
                latitude = stop.latitude!!,
                longitude = stop.longitude!!,
            )
        }
        .takeIf { it.size >= 2 }
        ?: userPolyline.mapIndexed { index, point ->
            AmapNavigator.NavPoint(
                name = when (index) {
                    // With a one-point polyline, index 0 is also lastIndex, and this first branch
                    // wins, so that point gets the start name.
                    0 -> "当天路线起点"
                    userPolyline.lastIndex -> "当天路线终点"
                    else -> "途经点"
                },
                latitude = point[0],
                longitude = point[1],
            )
        }
