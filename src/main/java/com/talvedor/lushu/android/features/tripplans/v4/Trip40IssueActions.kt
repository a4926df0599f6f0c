package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** Buttons shown under one issue of a day, depending on the issue type. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.Trip40IssueActions(
    issue: Trip40Issue,
    server: Trip40LiveSession?,
    sync: Trip40SyncState,
    plan: MutableState<Trip40Plan>,
    history: MutableState<Trip40History>,
    selected: MutableState<Int>,
    d: Int,
    roadProvider: Trip40RoadProvider,
    routing: Trip40Routing,
    scope: CoroutineScope,
    source: Trip40Catalog,
    onUnlock: (String) -> Unit,
    comparison: Trip40OrderComparison,
    level: String,
    notice: MutableState<String>,
    noticeAction: MutableState<String>,
    reconcileDraft: MutableState<Boolean>,
    localDraft: MutableState<Boolean>,
    splitPreview: MutableState<Trip40Plan?>,
    dayMenu: MutableState<Boolean>,
    mode: MutableState<String>,
    stopMenu: MutableState<Trip40Stop?>,
    searching: MutableState<Boolean>,
    lodging: MutableState<Boolean>,
    replaceStay: MutableState<Boolean>,
    dismissed: MutableState<Set<String>>,
) {
    // Unknown issue types get no action buttons, only the dismiss button below.
    when (issue.type) {
        "gap" -> {
            Trip40TextButton(
                onClick = remember(selected, d, plan, scope, source, onUnlock, server, sync, history) {
                    GapAction(
                        d, scope, selected, plan, source, onUnlock, notice, noticeAction, searching,
                        server, sync, reconcileDraft, localDraft, history
                    )
                }
            ) { Text("找补点") }
            Trip40TextButton(
                onClick = remember(plan, server, sync, history, selected, d) {
                    DayGapAction(
                        d, plan, notice, noticeAction, server, sync, reconcileDraft, localDraft,
                        history, selected
                    )
                }
            ) { Text("保护这一天") }
        }
        "over" -> {
            Trip40TextButton(
                onClick = remember(server, sync, plan, history, selected) {
                    OverAction1(
                        plan, server, sync, notice, noticeAction, reconcileDraft, localDraft,
                        history, selected
                    )
                }
            ) { Text("平衡节奏") }
            Trip40TextButton(
                onClick = remember(selected, plan, d) {
                    OverAction2(d, selected, plan, splitPreview, dayMenu)
                }
            ) { Text("拆成两天") }
        }
        "order" -> {
            Trip40TextButton(
                onClick = remember(server, sync, comparison, d) {
                    OrderAction(d, server, sync, comparison, localDraft, notice, noticeAction)
                }
            ) { Text("保留当前顺序") }
        }
        "tired" -> {
            Trip40TextButton(
                onClick = remember(selected, plan, d) {
                    TiredAction(d, selected, plan, splitPreview, dayMenu)
                }
            ) { Text("拆成两天") }
        }
        "coordinate" -> {
            Trip40TextButton(
                onClick = remember(selected, d, plan, issue) {
                    CoordinateAction(d, selected, mode, plan, issue, stopMenu)
                }
            ) { Text("去编辑坐标") }
            // Confirming at the map centre needs a concrete stop, so this button is hidden for
            // issues without one.
            issue.stopId?.let { stopId ->
                Trip40TextButton(
                    onClick = remember(server, sync, plan, history, selected, d, stopId) {
                        CoordinateStopAction(
                            d, stopId, plan, server, sync, notice, noticeAction, reconcileDraft,
                            localDraft, history, selected
                        )
                    }
                ) { Text("按地图中心确认") }
            }
            Trip40TextButton(
                onClick = remember(server, plan, d, roadProvider, routing) {
                    RoutingAction1(server, d, roadProvider, routing, plan, notice, noticeAction)
                }
            ) { Text("重新测算路线") }
        }
        "routing" -> {
            Trip40TextButton(
                onClick = remember(server, plan, d, roadProvider, routing) {
                    RoutingAction2(server, d, roadProvider, routing, plan, notice, noticeAction)
                }
            ) { Text("重新测算路线") }
        }
        "nohotel" -> {
            Trip40TextButton(
                onClick = remember(selected, d) {
                    NoHotelAction(d, selected, lodging, replaceStay, searching, dayMenu, stopMenu)
                }
            ) { Text("找住宿") }
        }
        else -> Unit
    }
    // Blocking issues cannot be dismissed.
    if (level != "block") {
        Trip40TextButton(
            onClick = remember(issue, plan) {
                DismissAction(issue, dismissed, plan)
            }
        ) { Text(if (issue.stopId == null) "忽略" else "忽略此点") }
    }
}

private class GapAction(
    private val dayLocal: Int,
    private val scopeLocal: CoroutineScope,
    private val selectedLocal: MutableState<Int>,
    private val planLocal: MutableState<Trip40Plan>,
    private val sourceLocal: Trip40Catalog,
    private val onUnlockLocal: (String) -> Unit,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
    private val searchingLocal: MutableState<Boolean>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
) : Function0<Unit> {
    override fun invoke() {
        // Selects the day first so the inserted stops are shown.
        if (dayLocal != selectedLocal.value) selectedLocal.value = dayLocal
        val dayStops = planLocal.value.days.firstOrNull { it.day == dayLocal }?.stops
        // -1 when the day is missing or has no gap-fill stop. The names below then fall back to
        // "这一天开始" and the first stop's name.
        val gapIndex = dayStops?.indexOfFirst { it.gapFill } ?: -1
        // Index 0 is treated like -1 here, because no stop lies before the gap.
        val fromName = if (gapIndex > 0) dayStops?.getOrNull(gapIndex - 1)?.name ?: "当前参观点" else "这一天开始"
        val toName = dayStops?.getOrNull(gapIndex + 1)?.name ?: "这一天结束"
        val query = Trip40FillCandidates.searchQuery("$fromName 到 $toName 中间游览补充", fromName, toName)
        // UNDISPATCHED runs the body on the caller up to its first suspension, so the searching
        // flag is already set when invoke returns.
        scopeLocal.launch(start = CoroutineStart.UNDISPATCHED) {
            searchingLocal.value = true
            val searched = Trip40PoiSearch.search(query, sourceLocal.stops)
            searchingLocal.value = false
            // Catalog matches come before search results, so on a name clash distinctBy keeps the
            // catalog entry.
            val found = Trip40FillCandidates.find(sourceLocal.stops)
                .plus(searched)
                .distinctBy { it.name }
            // Locked candidates are left out and offered for unlocking instead.
            found.firstOrNull { it.needsUnlock }?.let { onUnlockLocal(it.id) }
            // At most 6 unlocked candidates are inserted. Their positions continue from gapIndex +
            // 1 in list order.
            val candidates = found
                .filterNot { it.needsUnlock }
                .take(6)
                .mapIndexed { index, stop -> stop.toFill(dayLocal, gapIndex + index + 1) }
            planLocal.value = planLocal.value.map { day ->
                if (day.day != dayLocal) return@map day
                // Inserts the candidates right after the gap stop. With stops [A, G, B], gapIndex
                // 1 and candidates [X, Y], the new list has 5 slots: 0–1 are A, G; 2–3 are X, Y; 4
                // is stops[4 - 2] = B. With gapIndex -1 the candidates go to the front.
                day.copy(stops = List(day.stops.size + candidates.size) { out ->
                    when {
                        out < gapIndex + 1 -> day.stops[out]
                        out < gapIndex + 1 + candidates.size -> candidates[out - gapIndex - 1]
                        else -> day.stops[out - candidates.size]
                    }
                })
            }
            // Runs after the insertion so the new stops are included.
            protectStops(serverLocal, syncLocal, planLocal, historyLocal)
            // Only a synced plan is switched to a local draft. Reconciliation is turned off so it
            // does not overwrite the edit.
            if (syncLocal == Trip40SyncState.Synced) {
                reconcileDraftLocal.value = false
                localDraftLocal.value = true
            }
            noticeActionLocal.value = ""
            noticeLocal.value = "已从高德地图找到补点，并补上往返交通"
        }.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                searchingLocal.value = false
                noticeActionLocal.value = ""
                noticeLocal.value = "高德候选暂未返回，已保留地图补点入口。"
            }
        }
    }
}

private class DayGapAction(
    private val dayLocal: Int,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        planLocal.value = planLocal.value.map { day ->
            if (day.day == dayLocal) {
                // Protection also freezes the stop order for this day.
                day.copy(protected = true, orderFrozen = true)
            } else {
                day
            }
        }
        // Read after the update so the status belongs to the protected day.
        val after = planLocal.value.days.firstOrNull { it.day == dayLocal }
        protectStops(serverLocal, syncLocal, planLocal, historyLocal)
        // This checks the day's own status string, not the session's sync state. The notice and
        // draft switch happen only for a synced day.
        if (after?.status == "synced") {
            reconcileDraftLocal.value = false
            localDraftLocal.value = true
            selectedLocal.value = 0
            noticeActionLocal.value = ""
            noticeLocal.value = "第$dayLocal 天已保护并改为草稿；云端线上版保持不变，可复制后再发布。"
        }
    }
}

/** 修复超时问题 */
private class OverAction1(
    private val planLocal: MutableState<Trip40Plan>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        val before = planLocal.value
        planLocal.value = Trip40ScheduleReducer.rebalancePlan(planLocal.value)
        // Plans are compared by equality. Stops are protected only when rebalancing changed
        // something.
        if (planLocal.value != before) {
            protectStops(serverLocal, syncLocal, planLocal, historyLocal)
            noticeActionLocal.value = Trip40IssueAction.ReconcileUnsynced
            // No session, or a sync state that blocks publishing, means the change only lives as a
            // local draft.
            noticeLocal.value = if (serverLocal == null || syncLocal in listOf(
                        Trip40SyncState.Unavailable,
                        Trip40SyncState.Conflict,
                        Trip40SyncState.AuthRequired
                    )
            ) {
                "默认三段节奏已改为本地草稿；登录或刷新后再发布"
            } else {
                "默认三段节奏已保护；云端线上版保持不变，可复制后再发布"
            }
        } else {
            noticeLocal.value = "全天已在默认 8 小时内，不需要平衡"
        }
        // The draft flags and selection reset run even when nothing changed.
        reconcileDraftLocal.value = false
        localDraftLocal.value = true
        selectedLocal.value = 0
    }
}

/** 修复超时问题 */
private class OverAction2(
    private val dayLocal: Int,
    private val selectedLocal: MutableState<Int>,
    private val planLocal: MutableState<Trip40Plan>,
    private val splitPreviewLocal: MutableState<Trip40Plan?>,
    private val dayMenuLocal: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Moves the selection off a day that is about to be split.
        if (dayLocal == selectedLocal.value) selectedLocal.value = 0
        // The preview is kept only if the time engine finds no issues in it; otherwise it becomes
        // null.
        splitPreviewLocal.value = Trip40ScheduleReducer.splitPreview(planLocal.value, dayLocal)
            ?.takeIf { Trip40TimeEngine.build(it, 0).issues.isEmpty() }
        // Without a usable preview the day menu is closed.
        if (splitPreviewLocal.value == null) dayMenuLocal.value = false
    }
}

private class OrderAction(
    private val dayLocal: Int,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val comparisonLocal: Trip40OrderComparison,
    private val localDraftLocal: MutableState<Boolean>,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        comparisonLocal.keepCurrent(dayLocal)
        // Keeping the order makes a local draft unless the plan is synced with a server session.
        if (serverLocal == null || syncLocal != Trip40SyncState.Synced) localDraftLocal.value = true
        noticeActionLocal.value = ""
        noticeLocal.value = "第$dayLocal 天保留当前顺序"
    }
}

private class TiredAction(
    private val dayLocal: Int,
    private val selectedLocal: MutableState<Int>,
    private val planLocal: MutableState<Trip40Plan>,
    private val splitPreviewLocal: MutableState<Trip40Plan?>,
    private val dayMenuLocal: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (dayLocal == selectedLocal.value) selectedLocal.value = 0
        // Unlike OverAction2, this keeps a preview even when it still has issues. The menu is
        // still closed in that case.
        splitPreviewLocal.value =
            Trip40ScheduleReducer.splitPreview(planLocal.value, dayLocal)
        if (splitPreviewLocal.value == null || Trip40TimeEngine.build(
                splitPreviewLocal.value!!, 0
            ).issues.isNotEmpty()
        ) {
            dayMenuLocal.value = false
        }
    }
}

private class CoordinateAction(
    private val dayLocal: Int,
    private val selectedLocal: MutableState<Int>,
    private val modeLocal: MutableState<String>,
    private val planLocal: MutableState<Trip40Plan>,
    private val issueLocal: Trip40Issue,
    private val stopMenuLocal: MutableState<Trip40Stop?>,
) : Function0<Unit> {
    override fun invoke() {
        selectedLocal.value = dayLocal
        modeLocal.value = "edit"
        // If the issue has no stopId or the stop is not on that day, the stop menu is left as it
        // was.
        planLocal.value.days.firstOrNull { it.day == dayLocal }
            ?.stops?.firstOrNull { it.id == issueLocal.stopId }
            ?.let {
                stopMenuLocal.value = it
            }
    }
}

private class CoordinateStopAction(
    private val dayLocal: Int,
    private val stopId: String,
    private val planLocal: MutableState<Trip40Plan>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // When map confirmation is required, the plan is left untouched and the user is sent to
        // the map instead.
        if (Trip40CoordinatePolicy.requiresMapConfirmation(
                dayLocal,
                stopId,
                planLocal.value
            )
        ) {
            noticeActionLocal.value = Trip40IssueAction.Coordinate
            noticeLocal.value = "夜间活动首次缺坐标，请在地图上确认位置"
            return
        }
        planLocal.value = Trip40CoordinatePolicy.confirmAtDisplayedCenter(
            dayLocal,
            stopId,
            planLocal.value
        )
        protectStops(serverLocal, syncLocal, planLocal, historyLocal)
        // The draft switch and notice apply only when the session was synced.
        if (syncLocal == Trip40SyncState.Synced) {
            reconcileDraftLocal.value = false
            localDraftLocal.value = true
            selectedLocal.value = 0
            noticeActionLocal.value =
                ""
            noticeLocal.value =
                "多个距离接近，已保护坐标编辑草稿；未同步前暂不测算路线"
        }
    }
}

private class RoutingAction1(
    private val serverLocal: Trip40LiveSession?,
    private val dayLocal: Int,
    private val providerLocal: Trip40RoadProvider,
    private val routingLocal: Trip40Routing,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // A live session routes through the server target; without one the day is recalculated
        // locally.
        val target =
            if (serverLocal != null) Target.Server(dayLocal) else Target.Local(dayLocal)
        planLocal.value = routingLocal.recalculateDay(planLocal.value, providerLocal, target)
        noticeActionLocal.value = ""
        noticeLocal.value = "本段路线已刷新；备注 / 提醒不受影响"
    }
}

private class RoutingAction2(
    private val serverLocal: Trip40LiveSession?,
    private val dayLocal: Int,
    private val providerLocal: Trip40RoadProvider,
    private val routingLocal: Trip40Routing,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String>,
    private val noticeActionLocal: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        val target =
            if (serverLocal != null) Target.Server(dayLocal) else Target.Local(dayLocal)
        planLocal.value = routingLocal.recalculateDay(planLocal.value, providerLocal, target)
        noticeActionLocal.value = ""
        noticeLocal.value = "本段路线已刷新；备注 / 提醒不受影响"
    }
}

private class NoHotelAction(
    private val dayLocal: Int,
    private val selectedLocal: MutableState<Int>,
    private val lodgingLocal: MutableState<Boolean>,
    private val replaceStayLocal: MutableState<Boolean>,
    private val searchingLocal: MutableState<Boolean>,
    private val dayMenuLocal: MutableState<Boolean>,
    private val stopMenuLocal: MutableState<Trip40Stop?>,
) : Function0<Unit> {
    override fun invoke() {
        // Selects the day before the search so results attach to it.
        if (dayLocal != selectedLocal.value) selectedLocal.value = dayLocal
        lodgingLocal.value = true
        replaceStayLocal.value = false
        searchingLocal.value = true
        // Clears any open stop menu so the day menu opens in lodging search mode.
        stopMenuLocal.value = null
        dayMenuLocal.value = true
    }
}

private class DismissAction(
    private val issueLocal: Trip40Issue,
    private val dismissedLocal: MutableState<Set<String>>,
    private val planLocal: MutableState<Trip40Plan>,
) : Function0<Unit> {
    override fun invoke() {
        // Key is "planId|type|stopId". A null stopId is rendered as the text "null", e.g.
        // "p1|gap|null". The set keeps a repeated dismissal once.
        dismissedLocal.value =
            dismissedLocal.value + "${planLocal.value.id}|${issueLocal.type}|${issueLocal.stopId}"
    }
}
