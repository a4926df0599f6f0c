/*
 * Renders a trip plan's detail screen and a standalone pre-trip checklist screen in Jetpack
 * Compose, driven by flows collected from TripPlanDetailViewModel. The detail screen calls
 * viewModel.load once per plan and then draws by load state: a spinner, a failure message with
 * retry, or the loaded plan with a header, a tab strip and the selected tab. The itinerary,
 * checklist and info tabs receive plain values and callbacks, and user actions flow back up into
 * view model calls. Dialog state is held at screen level. Plan editing, stop moving, stop deletion
 * and day editing each live in a nullable state that a child row or menu sets; the matching dialog
 * is drawn while that state is non-null, and the move, delete and day dialogs also need a loaded
 * plan. Toast messages from route and mutation state are shown once per change and then consumed
 * through the view model.
 */
package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import com.talvedor.lushu.android.ui.theme.PtlsSpacing
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.maps.JourneyPoiThumbnail
import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.components.PtlsPrimaryButton
import com.talvedor.lushu.android.ui.components.PtlsSecondaryButton
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes

/**
 * Entry point of the detail screen. onDayMapClick receives the plan id, the day id and a flag that
 * is false for "view map" and true for "plan this day".
 */
@Composable
fun TripPlanDetailV5Screen(
    planId: Long,
    viewModel: TripPlanDetailViewModel,
    onBack: () -> Unit,
    onDayMapClick: (Long, Long, Boolean) -> Unit,
    onOverviewMapClick: (Long) -> Unit,
    onLearnMoreMembership: () -> Unit,
    onOpenEditor: (() -> Unit)? = null,
) {
    // Each flow is collected as Compose state, so any emission from the view model recomposes the
    // screen with the newest value.
    val state by viewModel.state.collectAsState()
    val routeAction by viewModel.routeAction.collectAsState()
    val mutation by viewModel.mutation.collectAsState()
    val poiCandidates by viewModel.poiCandidates.collectAsState()
    val checklistSync by viewModel.checklistSync.collectAsState()
    val quota by viewModel.quota.collectAsState()
    val dayLegs by viewModel.dayLegs.collectAsState()
    val context = LocalContext.current
    // Saveable and keyed on planId and viewModel, so the chosen tab survives configuration changes
    // but starts again at Itinerary when a different plan or view model is shown.
    var selectedTab by rememberSaveable(planId, viewModel) { mutableStateOf(TripPlanDetailTab.Itinerary) }
    // Null stands for "no explicit choice"; the loaded branch then falls back to the first day.
    var selectedDayId by rememberSaveable(planId, viewModel) { mutableStateOf<Long?>(null) }
    // A non-null plan opens TripPlanEditDialog; plain remember, so an open dialog is not restored
    // after a configuration change.
    var editPlan by remember(viewModel) { mutableStateOf<TripPlanItem?>(null) }
    // Holds the source day and the stop chosen in a row's "move to another day" menu item; while
    // non-null and the plan is loaded, the move dialog is shown.
    var moveTarget by remember(planId, viewModel) { mutableStateOf<Pair<TripPlanDayItem, TripPlanStopItem>?>(null) }
    // Kept as a MutableState object rather than a delegated var, because it is handed down into
    // TripPlanItineraryTab and ItineraryStopItemContent, which set it from a stop row; the screen
    // reads it to show the delete confirmation.
    val deleteStop = remember(planId, viewModel) { mutableStateOf<Pair<TripPlanDayItem, TripPlanStopItem>?>(null) }
    // Also passed down as a MutableState; the day summary's edit action is built from it, and a
    // non-null day opens TripPlanDayEditDialog.
    val editDay = remember(planId, viewModel) { mutableStateOf<TripPlanDayItem?>(null) }
    // Drives the expansion of the header's overflow menu; the header reports every open and close
    // back through onMenuExpandedChange.
    var calendarExpanded by remember(viewModel) { mutableStateOf(false) }
    // Works with dayCountBeforeAdd: onAddDay records the current day count and sets this flag, and
    // the days effect below selects the new last day once the list has grown.
    var selectLastDayAfterNextAdd by remember(viewModel) { mutableStateOf(false) }
    // Set by the header's second menu item; while true, RecalculateAllConfirmDialog is shown.
    var showRecalculateAllDialog by remember(planId, viewModel) { mutableStateOf(false) }
    // Day count captured just before insertDay is requested, for example 3; the jump happens only
    // once the loaded plan has more than 3 days.
    var dayCountBeforeAdd by remember(viewModel) { mutableIntStateOf(0) }

    // Loads the plan on first composition and again whenever planId or the view model instance
    // changes.
    LaunchedEffect(planId, viewModel) {
        viewModel.load(planId)
    }
    // Keyed on the message itself, so the effect restarts each time the route message changes; it
    // shows a short toast and then calls consumeRouteMessage so the view model can clear it.
    LaunchedEffect(routeAction.message) {
        val message = routeAction.message
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeRouteMessage()
        }
    }
    // Same pattern for mutation messages: toast first, then consumeMutationMessage.
    LaunchedEffect(mutation.message) {
        val message = mutation.message
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeMutationMessage()
        }
    }

    // The page background depends on the theme: pageBackground in dark mode, secondaryBackground
    // otherwise.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (PtlsColors.isDarkTheme()) PtlsColors.pageBackground else PtlsColors.secondaryBackground),
    ) {
        // Binding the state to a local val lets each branch smart-cast it to its subtype.
        when (val current = state) {
            is TripPlanLoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PtlsColors.brandGreen)
            }

            is TripPlanLoadState.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(current.message, color = PtlsColors.secondaryText)
                    // Retry calls load with the same planId; the state goes back through Loading
                    // when the view model emits it.
                    Button(onClick = { viewModel.load(planId) }) { Text("重试") }
                }
            }

            is TripPlanLoadState.Loaded -> {
                val plan = current.value
                val mergedDays = plan.days
                // Resolves the selection. If selectedDayId is null or no longer in the plan, the
                // first day is used. Example: selectedDayId 7 with day ids [3, 5] gives day 3. The
                // result is null only when the plan has no days.
                val selectedDay = mergedDays.firstOrNull { it.id == selectedDayId } ?: mergedDays.firstOrNull()
                // Keeps the selected day valid and jumps to a newly added day.
                LaunchedEffect(mergedDays.map { it.id }) {
                    // Writes the fallback id back into the saved state, so later lookups and
                    // configuration changes use a day that exists.
                    if (mergedDays.none { it.id == selectedDayId }) {
                        selectedDayId = mergedDays.firstOrNull()?.id
                    }
                    // Example: 3 days before the add, so dayCountBeforeAdd is 3. When the ids list
                    // becomes 4 long, the last day is selected, the itinerary tab is shown and the
                    // flag is cleared, so later day changes do not jump again.
                    if (selectLastDayAfterNextAdd && mergedDays.size > dayCountBeforeAdd) {
                        selectedDayId = mergedDays.lastOrNull()?.id
                        selectedTab = TripPlanDetailTab.Itinerary
                        selectLastDayAfterNextAdd = false
                    }
                }

                // Keyed on the day id and its stop count, so candidates are reloaded with an empty
                // query when an empty day is selected or when a day's last stop is removed.
                LaunchedEffect(selectedDay?.id, selectedDay?.stops?.size) {
                    if (selectedDay != null && selectedDay.stops.isEmpty()) {
                        viewModel.loadPoiCandidates(plan.id, "")
                    }
                }

                // Reloads route legs for the selected day when the plan, the day, the day's
                // routeStatus or the tab changes, but only while the itinerary tab is showing.
                LaunchedEffect(plan.id, selectedDay?.id, selectedDay?.routeStatus, selectedTab) {
                    if (selectedTab == TripPlanDetailTab.Itinerary && selectedDay != null) {
                        viewModel.loadDayLegs(plan.id, selectedDay)
                    }
                }

                // The first menu item opens the plan edit dialog and the second asks to confirm
                // recalculating every day. The second is disabled while a route action is working
                // or any mutation holds a busy key. The third item, which opens the trip editor,
                // appears only when onOpenEditor is non-null.
                TripPlanDetailHeader(
                    title = plan.planName,
                    onBack = onBack,
                    showMenu = calendarExpanded,
                    onMenuExpandedChange = { calendarExpanded = it },
                    onFirstItemClick = { editPlan = plan },
                    onSecondItemClick = { showRecalculateAllDialog = true },
                    secondItemEnabled = !routeAction.isWorking && mutation.busyKey == null,
                    onEditorClick = onOpenEditor,
                )
                // Confirming closes the dialog before recalculateAll is called, so a recomposition
                // caused by the call cannot show it again.
                if (showRecalculateAllDialog) {
                    RecalculateAllConfirmDialog(
                        onConfirm = {
                            showRecalculateAllDialog = false
                            viewModel.recalculateAll(plan)
                        },
                        onDismiss = { showRecalculateAllDialog = false },
                    )
                }
                // Picking Map navigates to the overview map without recording the tab. The Map
                // branch below draws nothing.
                TripPlanDetailTabs(selectedTab, onTabSelected = {
                    if (it == TripPlanDetailTab.Map) onOverviewMapClick(plan.id) else selectedTab = it
                })

                // Map is never stored as the selected tab (see the tab callback above), so only
                // the other three branches draw content.
                when (selectedTab) {
                    TripPlanDetailTab.Itinerary -> {
                        val day = selectedDay
                        // Uses the cached legs only when they belong to the selected day. Example:
                        // dayLegs.dayId 5 while day 6 is selected gives an empty list, so one
                        // day's legs never caption another day's stops. No selected day also gives
                        // an empty list.
                        val cachedLegs = dayLegs
                            ?.takeIf { day != null && it.dayId == day.id }
                            ?.legs
                            .orEmpty()
                        // isMutatingDays combines a busy mutation and a working route action, and
                        // the tab disables its day-changing controls on it. onAddDay inserts at
                        // index plan.days.size, which is the position after the last day.
                        TripPlanItineraryTab(
                            plan = plan,
                            selectedDay = day,
                            dayLegs = cachedLegs,
                            isMutatingDays = mutation.busyKey != null || routeAction.isWorking,
                            quota = quota,
                            onSelectDay = { selectedDayId = it.id },
                            onAddDay = {
                                dayCountBeforeAdd = plan.days.size
                                selectLastDayAfterNextAdd = true
                                viewModel.insertDay(plan, plan.days.size)
                            },
                            onViewMap = { target -> onDayMapClick(plan.id, target.id, false) },
                            onPlanDay = { target -> onDayMapClick(plan.id, target.id, true) },
                            candidates = poiCandidates,
                            onRetryCandidates = { viewModel.loadPoiCandidates(plan.id, "") },
                            onAddCandidate = { day, candidate -> viewModel.addOfficialPoi(plan, day, candidate) },
                            onMoveStop = { day, stop -> moveTarget = day to stop },
                            onLearnMoreMembership = onLearnMoreMembership,
                            deleteStop = deleteStop,
                            editDay = editDay,
                        )
                    }
                    TripPlanDetailTab.Map -> Unit
                    // The whole view model is passed so the checklist tab can call toggleChecklist
                    // and addChecklist itself.
                    TripPlanDetailTab.Checklist -> TripPlanChecklistTab(
                        item = plan,
                        busyItemId = mutation.busyKey,
                        state = checklistSync,
                        onRetry = { viewModel.retryChecklist(plan.id) },
                        model = viewModel,
                    )
                    // The info tab's edit button opens the same plan edit dialog as the header
                    // menu.
                    TripPlanDetailTab.Info -> TripPlanInfoTab(plan) { editPlan = plan }
                }
            }
        }
    }

    // The dialog closes through the callback handed to updateBaseInfo, not when Save is tapped.
    editPlan?.let { plan ->
        TripPlanEditDialog(
            item = plan,
            isSaving = mutation.busyKey != null,
            onDismiss = { editPlan = null },
            onSave = { name, startDate, people, cars, remark ->
                viewModel.updateBaseInfo(plan, name, startDate, people, cars, remark) { editPlan = null }
            },
        )
    }

    // The dialogs below sit outside the load-state branch, so the loaded plan is looked up again
    // here; while the plan is loading or has failed, any pending move, delete or day-edit target
    // stays remembered but its dialog is not shown.
    val loaded = (state as? TripPlanLoadState.Loaded)?.value
    // Copied into a local val so the delegated state can be smart-cast and destructured.
    val target = moveTarget
    if (loaded != null && target != null) {
        val (sourceDay, stop) = target
        // Picking a target day starts the move and closes the dialog straight away; any result
        // arrives later as a mutation message.
        TripPlanMoveStopDayDialog(
            stopTitle = stop.title,
            planStartDate = loaded.startDate,
            days = loaded.days,
            currentDayId = sourceDay.id,
            onDismiss = { moveTarget = null },
            onSelectDay = { targetDay ->
                viewModel.moveStopToDay(loaded, sourceDay, stop, targetDay)
                moveTarget = null
            },
        )
    }
    // Read once per composition; the dialog reflects whichever pair a stop row last stored.
    val doomed = deleteStop.value
    if (loaded != null && doomed != null) {
        val (day, stop) = doomed
        // Confirming deletes through loaded.id with the stored day and stop and then clears the
        // state. Cancel and outside dismissal only clear it.
        AlertDialog(
            onDismissRequest = { deleteStop.value = null },
            title = { Text("删除停留点？") },
            text = { Text("“${stop.title}”将从这一天删除。") },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteStop(loaded.id, day, stop); deleteStop.value = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteStop.value = null }) { Text("取消") } },
        )
    }
    val dayToEdit = editDay.value
    if (loaded != null && dayToEdit != null) {
        // Saving calls updateDay with the plan id and the original day and then closes the dialog
        // at once, without waiting for the update.
        TripPlanDayEditDialog(dayToEdit, onDismiss = { editDay.value = null }) { title, startTime, note ->
            viewModel.updateDay(loaded.id, dayToEdit, title, startTime, note)
            editDay.value = null
        }
    }
}

// Edit dialog for one day: its title, start time and note, as updateDay takes them.
@Composable
private fun TripPlanDayEditDialog(
    day: TripPlanDayItem,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    // Each field is remembered per day id, so typed text survives recomposition but starts again
    // from the day's values when a different day is opened. Values are passed to onSave untrimmed.
    var title by remember(day.id) { mutableStateOf(day.title) }
    var startTime by remember(day.id) { mutableStateOf(day.startTime) }
    var note by remember(day.id) { mutableStateOf(day.note) }
    // Both outside dismissal and the cancel button call onDismiss; there is no saving lock as in
    // the plan edit dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑当天安排") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(PtlsSpacing.md)) {
                OutlinedTextField(title, { title = it }, label = { Text("当天标题") }, singleLine = true)
                OutlinedTextField(startTime, { startTime = it }, label = { Text("出发时间") }, singleLine = true)
                OutlinedTextField(note, { note = it }, label = { Text("备注") }, minLines = 2)
            }
        },
        confirmButton = { TextButton(onClick = { onSave(title, startTime, note) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// Header bar of the trip plan detail screen: back button, title and an overflow menu.
@Composable
private fun TripPlanDetailHeader(
    title: String,
    onBack: () -> Unit,
    showMenu: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
    secondItemEnabled: Boolean,
    onEditorClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground)
            .statusBarsPadding().padding(horizontal = 6.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = PtlsColors.labelPrimary) }
        // Weight 1 lets the title take the width left between the two icon buttons and cut off
        // with an ellipsis on one line.
        Text(title, modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The Box anchors the dropdown to the overflow button so the menu opens next to it.
        Box {
            // The test tag lets UI tests find the menu button.
            IconButton(onClick = { onMenuExpandedChange(true) }, modifier = Modifier.testTag("trip_plan_detail_menu")) {
                Icon(Icons.Default.MoreVert, contentDescription = null, tint = PtlsColors.labelPrimary)
            }
            // Expansion is controlled entirely by the caller; every item closes the menu before
            // running its action, and dismissal reports false.
            DropdownMenu(expanded = showMenu, onDismissRequest = { onMenuExpandedChange(false) }) {
                DropdownMenuItem(
                    text = { Text("编辑基本信息") },
                    onClick = {
                        onMenuExpandedChange(false)
                        onFirstItemClick()
                    }
                )
                // When secondItemEnabled is false the item stays visible but cannot be clicked.
                DropdownMenuItem(
                    text = { Text("全部重算") },
                    onClick = {
                        onMenuExpandedChange(false)
                        onSecondItemClick()
                    },
                    enabled = secondItemEnabled
                )
                // The trip editor (Trip40CloudEditorHost) for this plan.
                onEditorClick?.let { open ->
                    DropdownMenuItem(
                        text = { Text("编辑行程") },
                        onClick = {
                            onMenuExpandedChange(false)
                            open()
                        },
                        modifier = Modifier.testTag("trip_plan_open_editor"),
                    )
                }
            }
        }
    }
}

// Tab strip of the trip plan detail screen: one clickable column per tab,
// with the selected tab's label and underline in the brand colour.
@Composable
private fun TripPlanDetailTabs(
    tab: TripPlanDetailTab,
    onTabSelected: (TripPlanDetailTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PtlsColors.secondaryBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // One column per enum entry in declaration order; equal weights split the row evenly, so
        // each entry added to TripPlanDetailTab adds a tab and narrows the others.
        TripPlanDetailTab.entries.forEach { item ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onTabSelected(item) }
                    .padding(top = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the selected tab is bold and brand coloured; the others use the secondary
                // text colour.
                Text(
                    text = item.label,
                    color = if (item == tab) PtlsColors.brandGreenInk else PtlsColors.secondaryText,
                    fontWeight = if (item == tab) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(modifier = Modifier.height(7.dp))
                // Every tab draws its 2 dp underline, transparent when not selected, so all tabs
                // keep the same height and the labels do not shift when the selection changes.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            if (item == tab) PtlsColors.brandGreenInk else Color.Transparent
                        )
                )
            }
        }
    }
}

// Itinerary tab: the horizontal day strip with its add-day chip, the quota notice, and the
// selected day's summary, stops and action buttons.
@Composable
fun TripPlanItineraryTab(
    plan: TripPlanItem,
    selectedDay: TripPlanDayItem?,
    dayLegs: List<TripPlanPolyline.RouteLeg>,
    isMutatingDays: Boolean,
    quota: TripPlanQuota?,
    onSelectDay: (TripPlanDayItem) -> Unit,
    onAddDay: () -> Unit,
    onViewMap: (TripPlanDayItem) -> Unit,
    onPlanDay: (TripPlanDayItem) -> Unit,
    candidates: TripPlanLoadState<List<TripPlanPoiCandidate>>?,
    onRetryCandidates: () -> Unit,
    onAddCandidate: (TripPlanDayItem, TripPlanPoiCandidate) -> Unit,
    onMoveStop: (TripPlanDayItem, TripPlanStopItem) -> Unit,
    onLearnMoreMembership: () -> Unit,
    deleteStop: MutableState<Pair<TripPlanDayItem, TripPlanStopItem>?>,
    editDay: MutableState<TripPlanDayItem?>,
) {
    // True only when a quota is known, it is applied and it forbids another day; a null quota or
    // an unapplied one never limits adding days.
    val addDayLimited = quota?.quotaApplied == true && !quota.canAddDay
    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // The day chips and the add-day chip share one horizontally scrolling row, so long plans
        // scroll rather than wrap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chips follow the order of plan.days; a chip is highlighted only when its id equals
            // the selected day's id.
            for (day in plan.days) {
                DayChip(
                    item = day,
                    selected = selectedDay != null && day.id == selectedDay.id,
                    onClick = { onSelectDay(day) }
                )
            }
            // The limited state greys the icon and label, while the dashed outline keeps its brand
            // colour.
            val addDayTint = if (addDayLimited) PtlsColors.tertiaryText else PtlsColors.brandGreenInk
            // The dashed outline is drawn behind the content before clipping; a corner radius of
            // half the height makes it a pill at any size. Clicks are disabled while days are
            // being changed or the quota is reached.
            Row(
                modifier = Modifier
                    .drawBehind {
                        // Dashed pill outline around the add-day chip
                        drawRoundRect(
                            color = PtlsColors.brandGreenInk.copy(alpha = 0.45f),
                            cornerRadius = CornerRadius(size.height / 2f),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    intervals = floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                                )
                            )
                        )
                    }
                    .clip(CircleShape)
                    .clickable(
                        enabled = !isMutatingDays && !addDayLimited,
                        onClick = onAddDay
                    )
                    .padding(horizontal = 13.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = addDayTint)
                // The busy label takes precedence: when a change is running and the limit is also
                // reached, the busy text is shown.
                Text(
                    text = when {
                        isMutatingDays -> "处理中"
                        addDayLimited -> "已达上限"
                        else -> "加一天"
                    },
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = addDayTint
                )
            }
        }
        // The quota notice needs both the limit and a known maxDays; a limited quota without
        // maxDays shows only the greyed chip.
        val maxDays = quota?.maxDays
        if (addDayLimited && maxDays != null) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 4.dp)
            ) {
                TripPlanBlankQuotaLockNotice(
                    maxDays = maxDays,
                    quotaTier = quota?.tier,
                    onLearnMore = onLearnMoreMembership
                )
            }
        }
        // A null selected day means the plan has no days, so a prompt to add one fills the
        // remaining space and no action bar is drawn.
        if (selectedDay == null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text("还没有行程，请先点「加一天」", color = PtlsColors.secondaryText)
            }
        } else {
            // Maps each stop id to the route leg that ends at it, built from the selected day and
            // the cached legs; endpointBadges maps stop ids to badge texts that replace the
            // running number.
            val legByDestination = TripPlanLegPresentation.byDestination(selectedDay, dayLegs)
            val endpointBadges = TripPlanLegPresentation.endpointBadges(selectedDay, legByDestination)
            // Weight 1 lets the list take the space above the action bar, which keeps the bar
            // pinned to the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                    // The edit action is built from the day and the editDay state and remembered
                    // per day, so DaySummary receives the same instance across recompositions of
                    // the same day.
                    DaySummary(selectedDay, remember(selectedDay) { EditDayAction(selectedDay, editDay) })
                }
                // An empty day shows the placeholder card followed by either a hint or official
                // recommendations.
                if (selectedDay.stops.isEmpty()) {
                    item {
                        // The placeholder's button leads to day planning, the same as the bottom
                        // action bar's button.
                        BasicEmptyDay(onAddClick = { onPlanDay(selectedDay) })
                    }
                    item {
                        TripPlanItineraryDayContent(
                            plan = plan,
                            state = candidates,
                            flag = isMutatingDays,
                            onAction = onRetryCandidates,
                            onAddCandidate = onAddCandidate,
                            day = selectedDay
                        )
                    }
                } else {
                    // Stops are shown by their sort order. Each row carries its endpoint badge,
                    // or its position in the day, and the leg that ends at it as a caption.
                    val sortedStops = selectedDay.stops.sortedBy { it.sortOrder }
                    // One row renderer is built per composition and holds the sorted stops, badges
                    // and legs; the lambda reorders its (stop, day) arguments into onMoveStop's
                    // (day, stop) order.
                    val stopRow = ItineraryStopItemContent(
                        sortedStops, endpointBadges, selectedDay, legByDestination, isMutatingDays, plan, deleteStop,
                    ) { stop, day -> onMoveStop(day, stop) }
                    // Rows are addressed by index into sortedStops so the renderer can number
                    // them; keys are the stop ids, so they must be unique within the day or
                    // LazyColumn throws.
                    items(sortedStops.size, key = { sortedStops[it].id }) { index -> stopRow(index) }
                }
            }
            // The action bar sits below the list and pads itself clear of the navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.secondaryBackground)
                    .navigationBarsPadding()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // An empty day gets a single button that leads to planning; a day with stops gets
                // a map button and a planning button.
                if (selectedDay.stops.isEmpty()) {
                    PtlsPrimaryButton(
                        text = "去加点填满这一天",
                        modifier = Modifier.weight(1f),
                        icon = PtlsFinalIcon.Plus,
                        onClick = { onPlanDay(selectedDay) }
                    )
                } else {
                    PtlsSecondaryButton(
                        text = "看地图",
                        modifier = Modifier.weight(1f),
                        icon = PtlsFinalIcon.Map,
                        onClick = { onViewMap(selectedDay) }
                    )
                    // With weights 1 and 1.25, the map button gets 1 / 2.25 (about 44%) of the
                    // width left after the 10 dp gap, and this button about 56%.
                    PtlsPrimaryButton(
                        text = "规划这一天",
                        modifier = Modifier.weight(1.25f),
                        icon = PtlsFinalIcon.Plan,
                        onClick = { onPlanDay(selectedDay) }
                    )
                }
            }
        }
    }
}

// Content of an empty day: a blank hint when the plan has no route,
// otherwise the official recommendations for that day.
@Composable
private fun LazyItemScope.TripPlanItineraryDayContent(
    plan: TripPlanItem,
    state: TripPlanLoadState<List<TripPlanPoiCandidate>>?,
    flag: Boolean,
    onAction: () -> Unit,
    onAddCandidate: (TripPlanDayItem, TripPlanPoiCandidate) -> Unit,
    day: TripPlanDayItem
) {
    // A plan without a route gets only a static hint; with a route, the official recommendations
    // and their load state are shown.
    if (plan.routeId == null) {
        TripPlanBlankEmptyDayHint()
    } else {
        // The click handler is remembered per callback and day, so it always adds the candidate to
        // the day it was built for.
        val onCandidateClick = remember(onAddCandidate, day) {
            { it: TripPlanPoiCandidate -> onAddCandidate(day, it) }
        }
        EmptyDayOfficialRecommendations(state, flag, onAction, onCandidateClick)
    }
}

/**
 * A pill chip for one day: the selected chip gets a two-colour gradient and inverse text, the
 * others a gradient made of the same colour twice, which paints as a flat fill.
 */
@Composable
private fun DayChip(item: TripPlanDayItem, selected: Boolean, onClick: () -> Unit) {
    val modifier = Modifier
        .background(
            if (selected) {
                Brush.linearGradient(
                    listOf(PtlsColors.brandGreenLight, PtlsColors.brandMountain)
                )
            } else {
                Brush.linearGradient(
                    listOf(Color(388985446), Color(388985446))
                )
            },
            CircleShape
        )
        .clickable(onClick = onClick)
        .padding(horizontal = 15.dp, vertical = 8.dp)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The label comes from TripPlanCopy.dayLabel, based only on the day's index.
        val label = TripPlanCopy.dayLabel(item.dayIndex)
        val textColor = if (selected) PtlsColors.inverseText else PtlsColors.brandGreenInk
        Text(
            text = label,
            color = textColor,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun DaySummary(item: TripPlanDayItem, onEdit: () -> Unit) {
    // The title is trimmed before it is compared with the day index.
    val itinerary = item.title.trim()
    // When the title is blank or, with spaces removed, equals the day index, only the index is
    // shown. Example: dayIndex 2 and title " 2 " give "2".
    val dayLabel = if (itinerary.isBlank() || itinerary.replace(" ", "") == "${item.dayIndex}") {
        "${item.dayIndex}"
    } else {
        "${item.dayIndex}${itinerary.replace(Regex(""), "")}"
    }
    val status = when (item.routeStatus.lowercase()) {
        "ready" -> ""
        "planning" -> ""
        else -> if (item.stops.isEmpty()) "" else ""
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row holds the day label, which takes the spare width, then the edit button
        // and the status pill.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dayLabel,
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = onEdit) { Text("编辑") }
            Text(
                status,
                modifier = Modifier
                    .background(PtlsColors.brandGreenInk.copy(alpha = 0.1f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = PtlsColors.brandGreenInk,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The metric strip is drawn only for days that have stops, as three columns split by thin
        // dividers.
        if (item.stops.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PtlsColors.surfaceSoft, PtlsShapes.large)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Distance and duration are only shown once the route is ready
                val isReady = item.routeStatus.equals("ready", ignoreCase = true)
                // Distance and duration become text only when routeStatus is "ready" in any letter
                // case; for example "Ready" counts, while "planning" makes both null and the
                // columns fall back.
                val dist = item.distanceMeters?.takeIf { isReady }?.let { tripPlanDistanceKmText(it) }
                val dur = item.durationSeconds?.takeIf { isReady }?.let { tripPlanDurationHourText(it) }

                // Counts only stops whose status is "planned", ignoring case. Example: 3 stops
                // with statuses planned, Planned and visited give 2.
                val stopCount = item.stops.count { it.status.equals("planned", ignoreCase = true) }
                DetailMetric(stopCount.toString(), "")
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(28.dp)
                        .background(PtlsColors.brandGreen.copy(alpha = 0.15f)),
                )
                // Without a ready distance, the middle column falls back to the day's start time
                // when that is not blank.
                if (dist != null) {
                    DetailMetric(dist, "")
                } else {
                    DetailMetric(item.startTime.takeIf { it.isNotBlank() } ?: "", "")
                }
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(28.dp)
                        .background(PtlsColors.brandGreen.copy(alpha = 0.15f)),
                )
                // Duration is shown only when a ready route supplied durationSeconds.
                if (dur != null) {
                    DetailMetric(dur, "")
                } else {
                    DetailMetric(if (isReady) "" else "", "")
                }
            }
        }
    }
}

// The DetailMetric composable draws a bold title above a smaller
// secondary line inside a weighted column within a row.
@Composable
private fun RowScope.DetailMetric(title: String, subtitle: String) {
    // Weight 1 gives every metric an equal share of the row, between the fixed-width dividers.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = PtlsColors.brandGreenInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = subtitle,
            color = PtlsColors.tertiaryText,
            fontSize = 11.sp,
        )
    }
}

// Summary row for a single stop: an optional caption above it, a numbered badge, a thumbnail,
// the title and subtitle, and an overflow menu.
@Composable
private fun StopSummaryRow(
    item: TripPlanStopItem,
    leadingBadge: String,
    caption: String?,
    removeEnabled: Boolean,
    reorderEnabled: Boolean,
    onAction: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu state is remembered per stop id, so an open menu stays with its stop when rows are
    // added or reordered.
    val menuExpanded = remember(item.id) { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The caption holds the label of the leg ending at this stop. The line at x = 13 dp runs
        // through the centre of the 26 dp badge below, since the row has no start padding and 26 /
        // 2 = 13. The 37 dp inset equals the badge width plus the row's 11 dp spacing, so the
        // caption starts in line with the thumbnail.
        if (caption != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        val x = 13.dp.toPx()
                        drawLine(
                            color = PtlsColors.brandGreen.copy(alpha = 0.3f),
                            start = Offset(x, 0f),
                            end = Offset(x, size.height),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    .padding(start = 37.dp, top = 4.dp, bottom = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = caption,
                    color = PtlsColors.secondaryText,
                    fontSize = 11.5.sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge shows either an endpoint badge or the stop's 1-based position, as the
            // caller decides.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(PtlsColors.brandGreen, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = leadingBadge,
                    color = PtlsColors.inverseText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The thumbnail category comes from TripPlanStopPresentation.visual, clipped to 10 dp
            // rounded corners.
            JourneyPoiThumbnail(
                image = item.image,
                category = TripPlanStopPresentation.visual(item),
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(10.dp)),
                iconSize = 18.dp,
                placeholderIconSize = 15.dp,
                placeholderCornerRadius = 9.dp,
                placeholderStrokeWidth = 3.dp,
            )

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = TripPlanStopPresentation.subtitle(item),
                    color = PtlsColors.tertiaryText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }

            Box(contentAlignment = Alignment.TopStart) {
                // When removeEnabled is false the whole menu, delete included, cannot be opened.
                IconButton(
                    onClick = { setMenuExpanded(menuExpanded, true) },
                    enabled = removeEnabled,
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "Stop actions",
                        tint = PtlsColors.bodyText,
                        modifier = Modifier.size(18.dp),
                    )
                }

                DropdownMenu(
                    expanded = isMenuExpanded(menuExpanded),
                    onDismissRequest = { setMenuExpanded(menuExpanded, false) },
                ) {
                    // Once the menu is open, delete is always enabled; the action runs first and
                    // the menu closes after it.
                    DropdownMenuItem(
                        text = { Text("删除停留点") },
                        onClick = {
                            onMenuItemClick(onDelete, menuExpanded)
                        },
                    )
                    // Moving is enabled separately, by the caller's check for another day and a
                    // numeric stop id.
                    DropdownMenuItem(
                        text = { Text("移到其他天") },
                        onClick = { onMenuItemClick(onAction, menuExpanded) },
                        enabled = reorderEnabled,
                    )
                }
            }
        }

        HorizontalDivider(color = Color(0x0F1A2D28))
    }
}

/**
 * Reads whether the stop menu is expanded.
 */
private fun isMenuExpanded(state: MutableState<Boolean>) = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Runs the action before collapsing the menu.
 */
private fun onMenuItemClick(onAction: () -> Unit, state: MutableState<Boolean>) {
    onAction()
    setMenuExpanded(state, false)
}

// This file holds part of the TripPlanDetailV5Screen file's top-level functions: small state
// helpers for the stop summary row, and the hint shown on a day that has no stops yet.

private fun stopSummaryRowExpanded(expandedState: MutableState<Boolean>): Boolean =
    expandedState.value

/**
 * Writes the expansion flag into the given state.
 */
private fun setStopSummaryRowExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
    expandedState.value = expanded
}

/**
 * Collapses first and then calls onDismiss, the reverse of the order in onMenuItemClick.
 */
private fun onStopSummaryRowDismiss(onDismiss: () -> Unit, expandedState: MutableState<Boolean>) {
    setStopSummaryRowExpanded(expandedState, false)
    onDismiss()
}

/**
 * A static hint card for an empty day on a plan with no route; it has no click action of its own.
 */
@Composable
private fun TripPlanBlankEmptyDayHint() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = PtlsColors.brandGreen.copy(alpha = 0.1f),
                shape = PtlsShapes.large,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            tint = PtlsColors.brandGreen,
        )
        Column {
            Text(
                text = "不知道怎么规划？加点页帮你起步",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = PtlsColors.bodyText,
            )
            Text(
                text = "搜索店名或地点，就能加进这一天。",
                fontSize = 12.sp,
                color = PtlsColors.secondaryText,
            )
        }
    }
}

// Empty-day block that lists official recommendations, showing a loading spinner, a failure
// message with a retry button, or up to three candidate places that can be added to the day.
@Composable
private fun EmptyDayOfficialRecommendations(
    state: TripPlanLoadState<List<TripPlanPoiCandidate>>?,
    isBusy: Boolean,
    onRetry: () -> Unit,
    onAdd: (TripPlanPoiCandidate) -> Unit,
) {
    // A fixed explanation card and heading come first, followed by content for the candidate load
    // state.
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(PtlsColors.brandGreen.copy(alpha = 0.08f), PtlsShapes.large)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = "不知道去哪？官方推荐帮你起步",
                color = PtlsColors.brandGreen,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "推荐内容来自官方实地采集的点位，加入后可继续规划当天路线。",
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
        Text(
            text = "官方推荐周边",
            color = PtlsColors.bodyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        when (state) {
            // A null state is treated like Loading, which covers the time before the first
            // candidate request has produced a result.
            null, TripPlanLoadState.Loading -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(color = PtlsColors.brandGreen)
                }
            }
            is TripPlanLoadState.Failed -> {
                // Failure shows the view model's message with a retry button that calls onRetry.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(state.message, color = PtlsColors.secondaryText, fontSize = 12.5.sp)
                    TextButton(onClick = onRetry) { Text("重试") }
                }
            }
            is TripPlanLoadState.Loaded -> {
                // Candidates already in the plan are dropped before taking at most three. Example:
                // 5 candidates of which 2 are already in the plan leave the remaining 3.
                val candidates = state.value
                    .filter { !it.isAlreadyInPlan }
                    .take(3)
                // The empty message appears both when nothing was returned and when every
                // candidate is already in the plan.
                if (candidates.isEmpty()) {
                    Text(
                        text = "当前没有可加入的官方推荐，可在当天地图中搜索附近地点。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                            .padding(13.dp),
                        color = PtlsColors.secondaryText,
                        fontSize = 12.5.sp,
                    )
                } else {
                    candidates.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    text = candidate.title,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Blank parts are dropped before joining. Example: type "cafe"
                                // with a blank address gives "cafe"; when both are blank the line
                                // is skipped.
                                val meta = listOf(candidate.poiType, candidate.address)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ")
                                if (meta.isNotBlank()) {
                                    Text(
                                        text = meta,
                                        color = PtlsColors.tertiaryText,
                                        fontSize = 11.5.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Add buttons are disabled while isBusy is true; each tap calls onAdd
                            // with its candidate.
                            TextButton(onClick = { onAdd(candidate) }, enabled = !isBusy) {
                                Text("加入")
                            }
                        }
                    }
                }
            }
        }
    }
}

// Pre-trip checklist screen: shows loading, failure and loaded states and handles its mutation messages.
@Composable
internal fun TripPlanChecklistScreen(
    planId: Long,
    viewModel: TripPlanDetailViewModel,
    onBack: () -> Unit,
) {
    // Reads the same view model flows as the detail screen but only draws the checklist.
    val load by viewModel.state.collectAsState()
    val checklistSync by viewModel.checklistSync.collectAsState()
    val mutation by viewModel.mutation.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(planId, viewModel) {
        // The second argument is the checklistOnly flag, the same load that the retry button below
        // requests by name.
        viewModel.load(planId, true)
    }
    // Show each mutation message once, then clear it.
    LaunchedEffect(mutation.message) {
        mutation.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMutationMessage()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(PtlsColors.pageBackground)
            .statusBarsPadding(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("行前清单", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        // Loading shows only a spinner under the header; the checklist appears once the plan is
        // loaded.
        when (val s = load) {
            TripPlanLoadState.Loading -> CircularProgressIndicator(Modifier.padding(16.dp))
            is TripPlanLoadState.Failed -> Column(Modifier.padding(16.dp)) {
                Text(s.message)
                TextButton(
                    onClick = remember(viewModel, planId) { { viewModel.load(planId, checklistOnly = true) } },
                ) { Text("重试") }
            }

            is TripPlanLoadState.Loaded -> {
                // Arguments are positional: the plan, the busy key, the sync state, a remembered
                // retry and the view model.
                TripPlanChecklistTab(
                    s.value,
                    mutation.busyKey,
                    checklistSync,
                    remember(viewModel, planId) { { viewModel.retryChecklist(planId) } },
                    viewModel,
                )
            }
        }
    }
}

/**
 * Builds the checklist list: sync progress, then a sync error with retry, then either an empty
 * placeholder or one row per check, and finally an input row for a new item.
 */
@Composable
private fun TripPlanChecklistTab(
    item: TripPlanItem,
    busyItemId: String?,
    state: TripPlanChecklistSyncState,
    onRetry: () -> Unit,
    model: TripPlanDetailViewModel,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The loading row and the error block are independent, so both can appear at once.
        if (state.isLoading) item { LoadingIndicatorItem() }
        state.error?.let { error ->
            item {
                Column(
                    Modifier.fillMaxWidth()
                        .background(PtlsColors.secondaryBackground, PtlsShapes.large)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(error, color = PtlsColors.error, fontSize = 12.5.sp)
                    // Retrying is only possible while no single checklist item is being synced.
                    TextButton(onClick = onRetry, enabled = busyItemId == null) { Text("重试") }
                }
            }
        }
        // The empty placeholder appears only when there are no checks, nothing is loading and
        // there is no error, so it is not shown in place of a failed or running sync.
        if (item.checklist.isEmpty() && state.isLoading.not() && state.error == null) {
            item { EmptyChecklistItem() }
        }
        // Rows are keyed by check id so row state follows the item when the list changes;
        // LazyColumn throws if two checks share an id. Every row is disabled while loading, and
        // only the row whose busy key ("check-" plus its id) equals busyItemId shows as busy.
        items(item.checklist, key = { it.id }) { check ->
            TripPlanChecklistRow(
                item = check,
                busy = busyItemId == "check-${check.id}",
                enabled = state.isLoading.not(),
                onToggle = { model.toggleChecklist(item.id, check) },
            )
        }
        // A blank title is handed on too: addChecklist answers it with its own message.
        item {
            // The typed title is remembered per plan id; it is cleared after a tap only when it
            // was not blank, so a blank attempt leaves the field as it was.
            var title by remember(item.id) { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(title, { title = it }, Modifier.weight(1f), label = { Text("新的清单项") }, singleLine = true)
                // Adding is disabled while syncing or while any item is busy; the "check-new" busy
                // key switches the label to its saving text.
                TextButton(
                    onClick = { model.addChecklist(item.id, title); if (title.isNotBlank()) title = "" },
                    enabled = state.isLoading.not() && busyItemId == null,
                ) { Text(if (busyItemId == "check-new") "保存中" else "添加") }
            }
        }
    }
}

/**
 * Shows the plan's name, route title, counts, start date and remark, plus a button that opens the
 * edit dialog.
 */
@Composable
private fun TripPlanInfoTab(item: TripPlanItem, onEdit: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(item.planName, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(item.routeTitle, color = PtlsColors.brandGreen)
        // Missing counts are left out and the line vanishes when both are null. Example:
        // peopleCount 4 and carCount null show "4 人".
        listOfNotNull(item.peopleCount?.let { "$it 人" }, item.carCount?.let { "$it 车" })
            .takeIf(List<String>::isNotEmpty)
            ?.joinToString(" · ")
            ?.let { Text(it) }
        // A blank start date shows the pending text; otherwise TripPlanDatePolicy.displayText
        // formats the date and the departure suffix is appended.
        Text(
            item.startDate.ifBlank { "出发日期待定" }.let {
                if (item.startDate.isBlank()) {
                    it
                } else {
                    "${TripPlanDatePolicy.displayText(item.startDate)} 出发"
                }
            },
            color = PtlsColors.secondaryText,
        )
        // The remark line is omitted when the remark is blank.
        if (item.remark.isNotBlank()) Text(item.remark, color = PtlsColors.secondaryText)
        PtlsSecondaryButton("编辑基本信息", onClick = onEdit, modifier = Modifier.fillMaxWidth())
    }
}

// Edit dialog for a trip plan; the fields are kept in state remembered per plan id.
@Composable
private fun TripPlanEditDialog(
    item: TripPlanItem,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String, Int, Int, String) -> Unit
) {
    // Fields are remembered per plan id, so each opening of the same plan starts from the values
    // held when it was first shown.
    var planName by remember(item.id) { mutableStateOf(item.planName) }
    var startDate by remember(item.id) { mutableStateOf(item.startDate) }
    // Missing people or car counts start at 1.
    var peopleCount by remember(item.id) { mutableIntStateOf(item.peopleCount ?: 1) }
    var carCount by remember(item.id) { mutableIntStateOf(item.carCount ?: 1) }
    var remark by remember(item.id) { mutableStateOf(item.remark) }
    // The dialog cannot be dismissed while a save is in progress.
    val dismiss = {
        if (!isSaving) {
            onDismiss()
        }
    }
    // While saving, every field, the save button and the cancel button are disabled, and outside
    // dismissal does nothing. Save trims the name, date and remark but passes the counts
    // unchanged.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("编辑计划") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(PtlsSpacing.md)
            ) {
                OutlinedTextField(
                    value = planName,
                    onValueChange = { planName = it },
                    singleLine = true,
                    label = { Text("计划名称") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving
                )
                TripPlanDatePickerField(
                    label = "开始时间",
                    value = startDate,
                    onValueChange = { startDate = it },
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(PtlsSpacing.md)) {
                    // Counts are typed in NumericCountField, which parses digits and has no lower
                    // bound, unlike the stepper buttons below.
                    NumericCountField(
                        label = "人数",
                        value = peopleCount,
                        onChange = { peopleCount = it },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving
                    )
                    NumericCountField(
                        label = "车数",
                        value = carCount,
                        onChange = { carCount = it },
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving
                    )
                }
                OutlinedTextField(
                    value = remark,
                    onValueChange = { remark = it },
                    label = { Text("备注") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    minLines = 2,
                    maxLines = 5
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        planName.trim(),
                        startDate.trim(),
                        peopleCount,
                        carCount,
                        remark.trim()
                    )
                },
                enabled = !isSaving
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("取消") } }
    )
}

// Content column of the trip plan edit dialog: title, departure date, people and car
// counters, and the remark field.
@Composable
private fun TripPlanEditDialogContent(
    title: MutableState<String>,
    date: MutableState<String>,
    dateLocked: Boolean,
    remark: MutableState<String>,
    peopleCount: MutableIntState,
    carCount: MutableIntState,
) {
    // Edits shared state objects passed in by the caller, so the values live outside this
    // composable.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every edit passes through TripPlanTitlePolicy.limitUserInput before it is stored.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = TripPlanTitlePolicy.limitUserInput(it) },
            label = { Text("标题") },
            singleLine = true,
        )
        // When dateLocked is true the date field is shown but cannot be changed.
        TripPlanDatePickerField(
            label = "出发日期 · 可待定",
            value = date.value,
            onValueChange = { date.value = it },
            enabled = !dateLocked,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("人数 ${peopleCount.intValue}")
            Row {
                // The people stepper stays within 1 to 30; for example pressing plus at 30 leaves
                // 30 and minus at 1 leaves 1.
                TextButton(onClick = { peopleCount.intValue = (peopleCount.intValue - 1).coerceAtLeast(1) }) { Text("−") }
                TextButton(onClick = { peopleCount.intValue = (peopleCount.intValue + 1).coerceAtMost(30) }) { Text("+") }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("车辆 ${carCount.intValue}")
            Row {
                // The car stepper stays within 1 to 10 in the same way.
                TextButton(onClick = { carCount.intValue = (carCount.intValue - 1).coerceAtLeast(1) }) { Text("−") }
                TextButton(onClick = { carCount.intValue = (carCount.intValue + 1).coerceAtMost(10) }) { Text("+") }
            }
        }
        // Input beyond 1000 characters is cut off, and the supporting text shows the current
        // length against that cap.
        OutlinedTextField(
            value = remark.value,
            onValueChange = { remark.value = it.take(1000) },
            label = { Text("备注") },
            supportingText = { Text("${remark.value.length} / 1000") },
        )
    }
}

/**
 * Each write helper stores the value in its state, which recomposes anything reading that state.
 */
private fun writePlanName(state: MutableState<String>, value: String) {
  state.value = value
}

private fun writePeopleCount(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeStartDate(state: MutableState<String>, value: String) {
  state.value = value
}

private fun writeCarCount(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeRemark(state: MutableState<String>, value: String) {
  state.value = value
}

private fun writeDetailTab(state: MutableState<TripPlanDetailTab>, value: TripPlanDetailTab) {
  state.value = value
}

private fun writeIntState(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun writeLongState(state: MutableState<Long>, value: Long) {
  state.value = value
}

private fun writeItemState(state: MutableState<TripPlanItem?>, value: TripPlanItem?) {
  state.value = value
}

private fun writePairState(
    state: MutableState<Pair<TripPlanDayItem, TripPlanStopItem>?>,
    value: Pair<TripPlanDayItem, TripPlanStopItem>?,
) {
  state.value = value
}

/**
 * Each read helper returns the state's current value, so a composable calling it reads, and
 * subscribes to, that state.
 */
private fun readChecklistLoadState(
    state: State<TripPlanLoadState<TripPlanItem>>
): TripPlanLoadState<TripPlanItem> = state.value

private fun readChecklistSyncState(state: State<TripPlanChecklistSyncState>): TripPlanChecklistSyncState = state.value

private fun readChecklistMutationState(state: State<TripPlanMutationState>): TripPlanMutationState = state.value

private fun readDetailLoadState(
    state: State<TripPlanLoadState<TripPlanItem>>
): TripPlanLoadState<TripPlanItem> = state.value

private fun readRouteActionState(state: State<TripPlanRouteActionState>): TripPlanRouteActionState = state.value

private fun readDetailMutationState(state: State<TripPlanMutationState>): TripPlanMutationState = state.value

private fun readPoiCandidatesState(
    state: State<TripPlanLoadState<List<TripPlanPoiCandidate>>>
): TripPlanLoadState<List<TripPlanPoiCandidate>> = state.value

private fun readDetailSyncState(state: State<TripPlanChecklistSyncState>): TripPlanChecklistSyncState = state.value

private fun readQuotaState(state: State<TripPlanQuota?>): TripPlanQuota? = state.value

private fun readDayLegsState(
    state: State<TripPlanDetailViewModel.DayLegs>
): TripPlanDetailViewModel.DayLegs = state.value

// Confirm button of the edit dialog; disabled while a save is in progress.
@Composable
private fun EditConfirmButton(
    saving: Boolean,
    onClick: () -> Unit,
) {
  TextButton(onClick = onClick, enabled = !saving) { Text("保存") }
}

/**
 * Reads each state once and passes the five values to onEditSave in parameter order, strings and
 * ints in the slots its signature expects.
 */
private fun saveEdit(
    onEditSave: (String, String, Int, Int, String) -> Unit,
    editName: MutableState<String>,
    editNote: MutableState<String>,
    editStartH: MutableIntState,
    editEndH: MutableIntState,
    editColor: MutableState<String>,
) =
    onEditSave(
        editName.value,
        editNote.value,
        editStartH.intValue,
        editEndH.intValue,
        editColor.value,
    )

// This part draws the placeholder card shown on a trip day that has no plans yet.
@Composable
private fun BasicEmptyDay(onAddClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // The dashed outline uses 5 dp dashes with 4 dp gaps, with 16 dp corners, drawn
                // behind the padded content.
                drawRoundRect(
                    color = PtlsColors.brandGreen.copy(alpha = 0.3f),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
                )
            }
            .padding(horizontal = 24.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(
                    color = PtlsColors.brandGreen.copy(alpha = 0.1f),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            PtlsFinalIcon(
                PtlsFinalIcon.PoiOutline,
                modifier = Modifier.size(24.dp),
                tint = PtlsColors.brandGreen,
            )
        }
        Text("这一天还没有安排", color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("去加点，把这一天填满", color = PtlsColors.tertiaryText, fontSize = 12.sp)
        // The only action on the card; the itinerary tab routes it to day planning.
        PtlsPrimaryButton(text = "去加点", onClick = onAddClick, icon = PtlsFinalIcon.Plus)
    }
}

/** Renders one stop row of the selected day in the itinerary list. */
internal class ItineraryStopItemContent(
        private val items: List<TripPlanStopItem>,
        private val endpointBadges: Map<String, String>,
        private val selectedDay: TripPlanDayItem,
        private val legsByDestination: Map<String, TripPlanPolyline.RouteLeg?>,
        private val mutationBusy: Boolean,
        private val plan: TripPlanItem,
        private val deleteStop: MutableState<Pair<TripPlanDayItem, TripPlanStopItem>?>,
        private val onMoveStop: (TripPlanStopItem, TripPlanDayItem) -> Unit
) {
    /**
     * The operator lets the instance be called like a function, as stopRow(index); index must be
     * valid for items.
     */
    @Composable
    operator fun invoke(index: Int) {
        val item = items[index]
        // Badges are looked up by stop id; a missing entry falls back to the running number.
        val endpointBadge = endpointBadges[item.id]
        // Stops without an endpoint badge are labelled with their 1-based position in the day
        val order = endpointBadge ?: (index + 1).toString()
        // A stop without a leg gets no caption, so StopSummaryRow skips the connector line too.
        val leg = legsByDestination[item.id]?.let { routeLeg ->
            TripPlanLegPresentation.label(routeLeg)
        }
        // While any mutation runs, the row's whole overflow menu is disabled.
        val canMove = !mutationBusy
        // Moving to another day needs a second day and a stop that is already persisted (numeric id)
        val canMoveToOtherDay = (plan.days.any { it.id != selectedDay.id } && item.id.toLongOrNull() != null)
        // Remembered per callback, day and stop, so the lambda always moves the stop it was built
        // for.
        val onMove = remember(onMoveStop, selectedDay, item) { { onMoveStop(item, selectedDay) } }
        // The delete action is built from the day, the stop and the shared deleteStop state and
        // remembered per day and stop.
        val onDelete = remember(selectedDay, item) { SetDeleteStopAction(selectedDay, item, deleteStop) }
        // canMove and canMoveToOtherDay map to StopSummaryRow's removeEnabled and reorderEnabled,
        // in that order.
        StopSummaryRow(item, order, leg, canMove, canMoveToOtherDay, onMove, onDelete)
    }
}

@Composable
private fun LoadingIndicatorItem() {
    // A centred spinner that fills one list row while the checklist syncs.
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = PtlsColors.brandGreen)
    }
}

@Composable
private fun EmptyChecklistItem() {
    // A placeholder row for a checklist without items.
    Text(
        text = "还没有清单项",
        modifier = Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground, PtlsShapes.large).padding(13.dp),
        color = PtlsColors.secondaryText,
        fontSize = 12.5.sp,
    )
}

// One checklist row: state, category and title, and the button that toggles it.
@Composable
private fun TripPlanChecklistRow(
    item: TripPlanChecklistItem,
    busy: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground, PtlsShapes.large)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line joins the done state, the category and the title; done items use the dimmer
        // text colour.
        Text(
            text = "${if (item.checked) "已完成" else "待完成"} · ${item.category} · ${item.title}",
            modifier = Modifier.weight(1f),
            color = if (item.checked) PtlsColors.tertiaryText else PtlsColors.bodyText,
            fontSize = 13.sp,
        )
        // The button is disabled while the list is loading or this row is saving; its label shows
        // saving, undo or complete in that order of precedence.
        TextButton(onClick = onToggle, enabled = enabled && !busy) {
            Text(if (busy) "保存中" else if (item.checked) "撤销" else "完成")
        }
    }
}

// A whole-number field; input that is not a number leaves the value unchanged.
@Composable
private fun NumericCountField(
    label: String,
    value: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Keeps only digits, at most three, then parses them. Example: "12a5" becomes "125", giving
    // 125, so the largest value is 999 and "0" gives 0. Clearing the field gives no number, so the
    // value and the displayed text stay as they were.
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { text -> text.filter(Char::isDigit).take(3).toIntOrNull()?.let(onChange) },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier,
    )
}
