package com.talvedor.lushu.android.features.tripplans

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun TripPlanDetailV5Screen(
    planId: Long,
    viewModel: TripPlanDetailViewModel,
    onBack: () -> Unit,
    onDayMapClick: (Long, Long, Boolean) -> Unit,
    onOverviewMapClick: (Long) -> Unit,
    onLearnMoreMembership: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val routeAction by viewModel.routeAction.collectAsState()
    val mutation by viewModel.mutation.collectAsState()
    val poiCandidates by viewModel.poiCandidates.collectAsState()
    val checklistSync by viewModel.checklistSync.collectAsState()
    val quota by viewModel.quota.collectAsState()
    val dayLegs by viewModel.dayLegs.collectAsState()
    val context = LocalContext.current
    // Tab and day survive configuration changes but reset when planId or the view model changes.
    var selectedTab by rememberSaveable(planId, viewModel) { mutableStateOf(TripPlanDetailTab.Itinerary) }
    var selectedDayId by rememberSaveable(planId, viewModel) { mutableStateOf<Long?>(null) }
    var editPlan by remember(viewModel) { mutableStateOf<TripPlanItem?>(null) }
    var moveTarget by remember(planId, viewModel) { mutableStateOf<Pair<TripPlanDayItem, TripPlanStopItem>?>(null) }
    var calendarExpanded by remember(viewModel) { mutableStateOf(false) }
    var selectLastDayAfterNextAdd by remember(viewModel) { mutableStateOf(false) }
    var showRecalculateAllDialog by remember(planId, viewModel) { mutableStateOf(false) }
    var dayCountBeforeAdd by remember(viewModel) { mutableIntStateOf(0) }

    LaunchedEffect(planId, viewModel) {
        viewModel.load(planId)
    }
    // Keyed on the message text. Consuming it afterwards clears it, so the same text posted again
    // later retriggers the toast.
    LaunchedEffect(routeAction.message) {
        val message = routeAction.message
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeRouteMessage()
        }
    }
    LaunchedEffect(mutation.message) {
        val message = mutation.message
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeMutationMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (PtlsColors.isDarkTheme()) PtlsColors.pageBackground else PtlsColors.secondaryBackground),
    ) {
        when (val current = state) {
            is TripPlanLoadState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PtlsColors.brandGreen)
            }

            is TripPlanLoadState.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(current.message, color = PtlsColors.secondaryText)
                    Button(onClick = { viewModel.load(planId) }) { Text("重试") }
                }
            }

            is TripPlanLoadState.Loaded -> {
                val plan = current.value
                val mergedDays = plan.days
                // Until the effect below corrects selectedDayId, a stale or null id still renders
                // the first day, so the UI never shows a missing day.
                val selectedDay = mergedDays.firstOrNull { it.id == selectedDayId } ?: mergedDays.firstOrNull()
                // Keeps the selected day valid and jumps to a newly added day.
                LaunchedEffect(mergedDays.map { it.id }) {
                    // Covers the initial null selection and a selected day that has since been
                    // deleted. Either way the selection falls back to the first day, or to null
                    // when the plan has no days.
                    if (mergedDays.none { it.id == selectedDayId }) {
                        selectedDayId = mergedDays.firstOrNull()?.id
                    }
                    // Jumps only once the list has grown past the count captured when Add was
                    // tapped. For example, with 3 days before the add, it fires once there are 4.
                    // Clearing the flag stops later id changes from moving the selection again.
                    if (selectLastDayAfterNextAdd && mergedDays.size > dayCountBeforeAdd) {
                        selectedDayId = mergedDays.lastOrNull()?.id
                        selectedTab = TripPlanDetailTab.Itinerary
                        selectLastDayAfterNextAdd = false
                    }
                }

                // Keyed on the stop count as well, so candidates load again when an existing day
                // loses its last stop, not only when switching days.
                LaunchedEffect(selectedDay?.id, selectedDay?.stops?.size) {
                    if (selectedDay != null && selectedDay.stops.isEmpty()) {
                        viewModel.loadPoiCandidates(plan.id, "")
                    }
                }

                // Legs are refetched when the day's route status changes or when the user returns
                // to the Itinerary tab. On other tabs nothing is requested.
                LaunchedEffect(plan.id, selectedDay?.id, selectedDay?.routeStatus, selectedTab) {
                    if (selectedTab == TripPlanDetailTab.Itinerary && selectedDay != null) {
                        viewModel.loadDayLegs(plan.id, selectedDay)
                    }
                }

                TripPlanDetailHeader(
                    planName = plan.planName,
                    onBack = onBack,
                    expanded = calendarExpanded,
                    onToggle = { calendarExpanded = it },
                    onMenu = { editPlan = plan },
                    onShowRecalc = { showRecalculateAllDialog = true },
                    enabled = !routeAction.isWorking && mutation.busyKey == null,
                )
                if (showRecalculateAllDialog) {
                    RecalculateAllConfirmDialog(
                        onConfirm = {
                            showRecalculateAllDialog = false
                            viewModel.recalculateAllRoutes(plan)
                        },
                        onDismiss = { showRecalculateAllDialog = false },
                    )
                }
                // Picking Map both records the tab and navigates to the overview map. The Map
                // branch below draws nothing.
                TripPlanDetailTabs(selectedTab, onTabChange = {
                    selectedTab = it
                    if (it == TripPlanDetailTab.Map) onOverviewMapClick(plan.id)
                })

                when (selectedTab) {
                    TripPlanDetailTab.Itinerary -> {
                        val day = selectedDay
                        // Cached legs may still belong to the previously selected day. They are
                        // only used when their dayId matches the shown day, otherwise the list is
                        // empty.
                        val cachedLegs = dayLegs
                            ?.takeIf { day != null && it.dayId == day.id }
                            ?.legs
                            .orEmpty()
                        TripPlanItineraryTab(
                            plan = plan,
                            selectedDay = day,
                            legs = cachedLegs,
                            busy = mutation.busyKey != null || routeAction.isWorking,
                            quota = quota,
                            onDaySelected = { selectedDayId = it.id },
                            onAddDay = {
                                dayCountBeforeAdd = plan.days.size
                                selectLastDayAfterNextAdd = true
                                viewModel.addDay(plan)
                            },
                            onDayMap = { target -> onDayMapClick(plan.id, target.id, target.isDestination) },
                            onDestinationMap = { target -> onDayMapClick(plan.id, target.id, target.isDestination) },
                            poiCandidates = poiCandidates,
                            onLoadPois = { viewModel.loadPoiCandidates(plan.id, "") },
                            onAddOfficialPoi = { day, candidate -> viewModel.addOfficialPoi(plan, day, candidate) },
                            onRequestMoveDay = { day, stop -> moveTarget = day to stop },
                            onLearnMoreMembership = onLearnMoreMembership,
                        )
                    }
                    TripPlanDetailTab.Map -> Unit
                    TripPlanDetailTab.Checklist -> TripPlanChecklistTab(
                        plan = plan,
                        busyKey = mutation.busyKey,
                        sync = checklistSync,
                        onSync = { viewModel.syncChecklistFromPlan(plan) },
                        viewModel = viewModel,
                    )
                    TripPlanDetailTab.Info -> TripPlanInfoTab(plan) { editPlan = plan }
                }
            }
        }
    }

    // The dialog closes through the callback handed to updatePlan, not when Save is tapped.
    editPlan?.let { plan ->
        TripPlanEditDialog(
            plan = plan,
            busy = mutation.busyKey != null,
            onDismiss = { editPlan = null },
            onSave = { name, description, budget, days, currency ->
                viewModel.updatePlan(plan, name, description, budget, days, currency, emptyList()) { editPlan = null }
            },
        )
    }

    // This dialog is only shown while the plan is loaded. It uses the current day list, not the
    // one captured when the stop was chosen.
    val loaded = (state as? TripPlanLoadState.Loaded)?.value
    val target = moveTarget
    if (loaded != null && target != null) {
        val (sourceDay, stop) = target
        TripPlanMoveStopDayDialog(
            title = stop.title,
            startDate = loaded.startDate,
            days = loaded.days,
            currentDayId = sourceDay.id,
            onDismiss = { moveTarget = null },
            onSelect = { targetDay ->
                viewModel.moveStop(loaded, sourceDay, stop, targetDay)
                moveTarget = null
            },
        )
    }
}
