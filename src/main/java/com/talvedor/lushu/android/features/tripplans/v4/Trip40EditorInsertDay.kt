/*
 * Inserts an empty day at index `day` when `Trip40Rules` allows another day; otherwise it shows
 * the quota message and leaves the plan alone. The new plan is built from the current state and
 * passed to `applyChange` together with the shared session, sync, draft, history and selection
 * state.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal class Trip40EditorInsertDay(
    private val day: Int,
    private val plan: MutableState<Trip40Plan>,
    private val notice: MutableState<String?>,
    private val noticeAction: MutableState<String?>,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val reconcileDraft: MutableState<Boolean>,
    private val localDraft: MutableState<Boolean>,
    private val history: MutableState<Trip40History>,
    private val selected: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        if (!Trip40Rules.canAddDay(readPlan(plan))) {
            val message =
                Trip40Rules.quotaMessage(readPlan(plan))
            // A null quota message is shown as an empty string.
            informNotice(notice, noticeAction, message ?: "")
            return
        }
        // `take(day)` keeps the first `day` entries and `drop(day)` keeps the rest, so with days
        // [A, B, C] and `day` 1 the result is [A, empty, B, C]; a `day` past the end appends.
        applyChange(
            server = server,
            sync = sync,
            notice = notice,
            noticeAction = noticeAction,
            reconcileDraft = reconcileDraft,
            plan = plan,
            localDraft = localDraft,
            history = history,
            selected = selected,
            next =
                readPlan(plan).copy(
                    days =
                        readPlan(plan).days.take(day) + Trip40Day() +
                            readPlan(plan).days.drop(day),
                ),
            message = "已在中间加一天空的",
        )
    }
}
