package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

// The editor's state changes that its actions share: notices, selection and applying an edit.

/** Shows a notice under the editor's top bar, with no action beside it. */
internal fun informNotice(notice: MutableState<String?>, noticeAction: MutableState<String?>, text: String) {
    noticeAction.value = null
    notice.value = text
}

internal fun readPlan(state: MutableState<Trip40Plan>): Trip40Plan = state.value

internal fun readStorage(state: MutableState<Trip40DraftStorage?>): Trip40DraftStorage? = state.value

internal fun setStopMenu(state: MutableState<Trip40Stop?>, stop: Trip40Stop?) {
    state.value = stop
}

internal fun setSelected(state: MutableState<Int>, day: Int) {
    state.value = day
}

internal fun setMode(state: MutableState<String>, mode: String) {
    state.value = mode
}

internal fun setBackupOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Puts an edited plan on screen and into the undo history, and with a live session sends it as
 * one command. While the session still has a command outstanding nothing changes, so two
 * commands never overlap.
 */
internal fun applyChange(
    server: Trip40LiveSession?,
    sync: Trip40SyncState,
    notice: MutableState<String?>,
    noticeAction: MutableState<String?>,
    reconcileDraft: MutableState<Boolean>,
    plan: MutableState<Trip40Plan>,
    localDraft: MutableState<Boolean>,
    history: MutableState<Trip40History>,
    selected: MutableState<Int>,
    next: Trip40Plan,
    message: String,
) {
    if (next == plan.value) return
    if (server != null && (sync.busy || sync.pending != null || sync.blockedRequest != null || sync.conflict)) {
        informNotice(notice, noticeAction, "上一步还没保存完，请稍后再改")
        return
    }
    history.value.apply(next, message)
    plan.value = next
    selected.value = selected.value.coerceIn(0, next.days.lastIndex)
    reconcileDraft.value = false
    localDraft.value = true
    server?.submit(next, message)
    notice.value = message
    // Only a local draft undoes from its own history; a saved plan undoes through the session.
    noticeAction.value = if (server == null) "撤销" else null
}

/**
 * Inserts official days before day [at]. Stops already in the plan are left out of them, and the
 * blank-plan quota, when there is one, bounds the day count.
 */
internal fun addDaysToPlan(
    plan: MutableState<Trip40Plan>,
    notice: MutableState<String?>,
    noticeAction: MutableState<String?>,
    server: Trip40LiveSession?,
    sync: Trip40SyncState,
    reconcileDraft: MutableState<Boolean>,
    localDraft: MutableState<Boolean>,
    history: MutableState<Trip40History>,
    selected: MutableState<Int>,
    searching: MutableState<Boolean>,
    items: List<Trip40Day>,
    at: Int,
) {
    val current = readPlan(plan)
    if (current.blankQuota?.let { current.days.size + items.size > it } == true) {
        informNotice(notice, noticeAction, Trip40Rules.quotaMessage(current).orEmpty())
        return
    }
    val used = current.days.flatMap { it.stops }.map { it.poiId }.toSet()
    val added = items.map { day -> day.copy(stops = day.stops.filter { it.poiId !in used }) }
    applyChange(
        server, sync, notice, noticeAction, reconcileDraft, plan, localDraft, history, selected,
        Trip40Rules.tidy(current.copy(days = current.days.take(at) + added + current.days.drop(at))).plan,
        "已补上官方中间的 ${items.size} 天",
    )
    if (readPlan(plan) === current) return
    searching.value = false
    selected.value = at
}
