/*
 * Shows, inside a flow row, the fix buttons for one issue of a day: the issue's type string picks
 * which buttons appear, and a dismiss button is added unless the level is "block". Each click
 * handler is a small private Function0 class. It captures the shared editor state holders (plan,
 * history, selection, notices, draft flags, menus and previews) and writes to them when clicked.
 * Handlers that change the plan hand the new plan and a notice text to applyChange, along with the
 * session, sync state, draft flags, history and selection. Handlers that only open editing UI set
 * selection, mode, menu, preview or search flags directly. Each handler is wrapped in remember, so
 * the same instance survives recomposition until one of its listed keys changes; it reads the
 * holders' values only at click time.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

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
    roadProvider: Trip40RoadProvider?,
    routing: Trip40Routing,
    scope: CoroutineScope,
    source: Trip40Catalog,
    onUnlock: (String) -> Unit,
    comparison: Trip40OrderComparison,
    level: String,
    notice: MutableState<String?>,
    noticeAction: MutableState<String?>,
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
    // Types are matched as exact strings; an unknown type gets no fix buttons here, though it can
    // still get the dismiss button below.
    when (issue.type) {
        "gap" -> {
            Trip40TextButton(
                onClick = remember(selected, d, plan, scope, source, onUnlock, server, sync, history) {
                    GapAction(
                        d, scope, selected, plan, source, onUnlock, notice, noticeAction, searching,
                        server, sync, reconcileDraft, localDraft, history
                    )
                },
                content = Trip40EditorLabels.fillOfficialGapLabel,
            )
            // This is a second answer to the same gap: instead of filling it from the catalog, it
            // inserts an empty day, again through the shared plan and history holders.
            Trip40TextButton(
                onClick = remember(plan, server, sync, history, selected, d) {
                    DayGapAction(
                        d, plan, notice, noticeAction, server, sync, reconcileDraft, localDraft,
                        history, selected
                    )
                },
                content = Trip40EditorLabels.insertBlankDayLabel,
            )
        }
        "over" -> {
            // The pick-out works on the whole plan rather than on day d alone, which is why d is
            // neither a key nor an argument here.
            Trip40TextButton(
                onClick = remember(server, sync, plan, history, selected) {
                    OverPickOutAction(
                        plan, server, sync, notice, noticeAction, reconcileDraft, localDraft,
                        history, selected
                    )
                },
                content = Trip40EditorLabels.pickOutToBackupLabel,
            )
            // This button does not edit the plan; it only fills splitPreview for a later
            // confirmation, or clears it and closes the day menu.
            Trip40TextButton(
                onClick = remember(selected, plan, d) {
                    OverSplitAction(d, selected, plan, splitPreview, dayMenu)
                }
            ) { Text("拆成两天") }
        }
        "order" -> {
            Trip40TextButton(
                onClick = remember(server, sync, comparison, d) {
                    // Only the order comparison and the draft flag change; the plan itself is left
                    // as it is.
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
            // A coordinate issue can show up to three buttons: edit the point, move it to the
            // backups (only with a stopId) and recalculate the route.
            Trip40TextButton(
                onClick = remember(selected, d, plan, issue) {
                    CoordinateAction(d, selected, mode, plan, issue, stopMenu)
                }
            ) { Text("去编辑坐标") }
            // Moving the point to the backups needs a concrete stop, so this button is hidden for
            // issues without one.
            issue.stopId?.let { stopId ->
                Trip40TextButton(
                    onClick = remember(server, sync, plan, history, selected, d, stopId) {
                        CoordinateStopAction(
                            d, stopId, plan, server, sync, notice, noticeAction, reconcileDraft,
                            localDraft, history, selected
                        )
                    },
                    content = Trip40EditorLabels.moveToBackupLabel,
                )
            }
            // CoordinateRerouteAction and RoutingRetryAction run the same steps, so a "coordinate"
            // issue and a "routing" issue refresh a route in the same way.
            Trip40TextButton(
                onClick = remember(server, plan, d, roadProvider, routing) {
                    CoordinateRerouteAction(server, d, roadProvider, routing, plan, notice, noticeAction)
                }
            ) { Text("重新测算路线") }
        }
        "routing" -> {
            Trip40TextButton(
                onClick = remember(server, plan, d, roadProvider, routing) {
                    RoutingRetryAction(server, d, roadProvider, routing, plan, notice, noticeAction)
                }
            ) { Text("重新测算路线") }
        }
        "nohotel" -> {
            Trip40TextButton(
                onClick = remember(selected, d) {
                    // Only selected and d are keys; the lodging, search and menu holders are the
                    // ones captured when this handler was first remembered.
                    NoHotelAction(d, selected, lodging, replaceStay, searching, dayMenu, stopMenu)
                }
            ) { Text("找住宿") }
        }
        else -> Unit
    }
    // Blocking issues cannot be dismissed.
    if (level != "block") {
        // The label depends on whether the issue points at a stop: "忽略此点" for a stop, "忽略"
        // otherwise.
        Trip40TextButton(
            onClick = remember(issue, plan) {
                DismissAction(issue, dismissed, plan)
            }
        ) { Text(if (issue.stopId == null) "忽略" else "忽略此点") }
    }
}

/**
 * Each click builds a new Trip40EditorSelectRoute from the captured holders and invokes it at
 * once, so no result is kept between clicks.
 */
private class GapAction(
    private val dayLocal: Int,
    private val scopeLocal: CoroutineScope,
    private val selectedLocal: MutableState<Int>,
    private val planLocal: MutableState<Trip40Plan>,
    private val sourceLocal: Trip40Catalog,
    private val onUnlockLocal: (String) -> Unit,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
    private val searchingLocal: MutableState<Boolean>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
) : Function0<Unit> {
    // The same fields as Trip40EditorSelectRoute, which fills the official days in between or
    // opens the search when there are none.
    override fun invoke() = Trip40EditorSelectRoute(
        dayLocal, scopeLocal, selectedLocal, planLocal, sourceLocal, onUnlockLocal, noticeLocal,
        noticeActionLocal, searchingLocal, serverLocal, syncLocal, reconcileDraftLocal, localDraftLocal, historyLocal,
    ).invoke()
}

/**
 * Like GapAction, this only forwards its captured values to a new Trip40EditorInsertDay on every
 * click.
 */
private class DayGapAction(
    private val dayLocal: Int,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    // The same fields as Trip40EditorInsertDay, which puts an empty day before this one.
    override fun invoke() = Trip40EditorInsertDay(
        dayLocal, planLocal, noticeLocal, noticeActionLocal, serverLocal, syncLocal, reconcileDraftLocal,
        localDraftLocal, historyLocal, selectedLocal,
    ).invoke()
}

/** 修复超时问题：把超出的点挑出放进备选 */
private class OverPickOutAction(
    private val planLocal: MutableState<Trip40Plan>,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // Tidying keeps at most 18 planned stops a day and moves the cheapest detours to backup.
        val next = Trip40Rules.tidy(planLocal.value).plan
        // Data-class equality: when tidying changes nothing, only an informational notice is
        // shown, with no history entry, draft flag or sync.
        if (next == planLocal.value) {
            informNotice(noticeLocal, noticeActionLocal, "每天都在 18 个点以内，不需要挑出")
            return
        }
        // The tidied plan becomes the new plan, and the notice reports that the extra points went
        // to the backups.
        applyChange(
            serverLocal, syncLocal, noticeLocal, noticeActionLocal, reconcileDraftLocal, planLocal,
            localDraftLocal, historyLocal, selectedLocal, next, "已把多出的点放进备选",
        )
    }
}

/** 修复超时问题 */
private class OverSplitAction(
    private val dayLocal: Int,
    private val selectedLocal: MutableState<Int>,
    private val planLocal: MutableState<Trip40Plan>,
    private val splitPreviewLocal: MutableState<Trip40Plan?>,
    private val dayMenuLocal: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Selection on the day being split resets to index 0; for example, selected 3 with d 3
        // gives 0, while selected 1 with d 3 stays 1.
        if (dayLocal == selectedLocal.value) selectedLocal.value = 0
        // The preview is kept only if it has no blocking issue; otherwise it becomes null.
        splitPreviewLocal.value = Trip40Adjust.split(planLocal.value, dayLocal).takeIf { it != planLocal.value }
            ?.takeIf { preview -> Trip40Issues.list(preview).none { it.level == "block" } }
        // The day menu is closed only when no usable preview is left; with a preview it keeps its
        // current state.
        if (splitPreviewLocal.value == null) dayMenuLocal.value = false
    }
}

private class OrderAction(
    private val dayLocal: Int,
    private val serverLocal: Trip40LiveSession?,
    private val syncLocal: Trip40SyncState,
    private val comparisonLocal: Trip40OrderComparison,
    private val localDraftLocal: MutableState<Boolean>,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Records in the comparison that day d keeps its current order.
        comparisonLocal.keepCurrent(dayLocal)
        // The choice is marked as a local draft when there is no live session, a draft is already
        // pending, or sync reports a conflict; otherwise the flag is left untouched.
        if (serverLocal == null || syncLocal.draft != null || syncLocal.conflict) localDraftLocal.value = true
        // The notice action is cleared before the text is set, so this notice carries no leftover
        // action; the day is shown 1-based, so d 0 reads "第 1 天".
        noticeActionLocal.value = ""
        noticeLocal.value = "第 ${dayLocal + 1} 天保留当前顺序"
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
        // Same selection reset as in OverSplitAction: selecting the split day moves the selection
        // to index 0.
        if (dayLocal == selectedLocal.value) selectedLocal.value = 0
        // Unlike OverSplitAction, this keeps a preview even when it still has issues. The menu is
        // still closed in that case.
        splitPreviewLocal.value =
            Trip40Adjust.split(planLocal.value, dayLocal).takeIf { it != planLocal.value }
        // The || short-circuits, so the non-null assertion runs only when a preview exists; a
        // preview with a blocking issue stays set, but the menu closes.
        if (splitPreviewLocal.value == null || Trip40Issues.list(
                splitPreviewLocal.value!!
            ).any { it.level == "block" }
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
        // Opens day d in edit mode before the stop menu is chosen, so the menu appears on the
        // right day.
        selectedLocal.value = dayLocal
        modeLocal.value = "edit"
        // getOrNull covers an index past the plan's days; when no stop on that day has the issue's
        // stopId, the stop menu keeps its old value and only the selection and mode change.
        planLocal.value.days.getOrNull(dayLocal)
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
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
    private val reconcileDraftLocal: MutableState<Boolean>,
    private val localDraftLocal: MutableState<Boolean>,
    private val historyLocal: MutableState<Trip40History>,
    private val selectedLocal: MutableState<Int>,
) : Function0<Unit> {
    /**
     * The plan returned by Trip40Rules.status for this day and stop, with false, is what
     * applyChange takes as the new plan.
     */
    override fun invoke() {
        // A point whose position can't be used for routing waits among the backups until it is
        // checked.
        applyChange(
            serverLocal, syncLocal, noticeLocal, noticeActionLocal, reconcileDraftLocal, planLocal,
            localDraftLocal, historyLocal, selectedLocal,
            Trip40Rules.status(planLocal.value, dayLocal, stopId, false), "已把它放进备选",
        )
    }
}

private class CoordinateRerouteAction(
    private val serverLocal: Trip40LiveSession?,
    private val dayLocal: Int,
    private val providerLocal: Trip40RoadProvider?,
    private val routingLocal: Trip40Routing,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // A live session retries its saved route for the day; without one the day is calculated
        // again locally.
        val day = planLocal.value.days.getOrNull(dayLocal) ?: return
        if (serverLocal != null) serverLocal.routing.retry(day.id) else routingLocal.update(planLocal.value, force = true)
        // The notice is set right after the retry or update call returns, together with clearing
        // the notice action.
        noticeActionLocal.value = ""
        noticeLocal.value = "本段路线已刷新；备注 / 提醒不受影响"
    }
}

private class RoutingRetryAction(
    private val serverLocal: Trip40LiveSession?,
    private val dayLocal: Int,
    private val providerLocal: Trip40RoadProvider?,
    private val routingLocal: Trip40Routing,
    private val planLocal: MutableState<Trip40Plan>,
    private val noticeLocal: MutableState<String?>,
    private val noticeActionLocal: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // A live session retries its saved route for the day; without one the day is calculated
        // again locally.
        val day = planLocal.value.days.getOrNull(dayLocal) ?: return
        if (serverLocal != null) serverLocal.routing.retry(day.id) else routingLocal.update(planLocal.value, force = true)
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
        // Moves the selection to the issue's day before the lodging search opens.
        if (dayLocal != selectedLocal.value) selectedLocal.value = dayLocal
        // The search opens as a new stay rather than a replacement, any stop menu is closed, and
        // the day menu is opened to hold it.
        lodgingLocal.value = true
        replaceStayLocal.value = false
        searchingLocal.value = true
        stopMenuLocal.value = null
        dayMenuLocal.value = true
    }
}

private class DismissAction(
    private val issueLocal: Trip40Issue,
    private val dismissedLocal: MutableState<Set<String>>,
    private val planLocal: MutableState<Trip40Plan>,
) : Function0<Unit> {
    /**
     * The key is computed from the plan as it is at click time, and then added to the dismissed
     * set.
     */
    override fun invoke() {
        // The issue's own dismiss key, the one the summaries leave out. The set keeps a repeated
        // dismissal once.
        dismissedLocal.value =
            dismissedLocal.value + issueLocal.dismissKey(planLocal.value)
    }
}
