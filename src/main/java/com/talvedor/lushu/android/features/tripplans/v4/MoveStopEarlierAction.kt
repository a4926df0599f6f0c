/*
 * Click handler that shifts one stop by an offset of -1 within its day. It passes the plan read at
 * click time to Trip40Rules.moveBy. The result then goes to applyChange with the shared session,
 * sync, notice, draft, history and selection states, plus the order-changed notice text.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal class MoveStopEarlierAction(
    private val day: Int,
    private val stop: Trip40Stop,
    private val planState: MutableState<Trip40Plan>,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val noticeState: MutableState<String?>,
    private val noticeActionState: MutableState<String?>,
    private val reconcileDraftState: MutableState<Boolean>,
    private val localDraftState: MutableState<Boolean>,
    private val historyState: MutableState<Trip40History>,
    private val selectedState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The new plan is computed before applyChange runs, so applyChange receives a finished
        // plan rather than the offset.
        applyChange(
            server,
            sync,
            noticeState,
            noticeActionState,
            reconcileDraftState,
            planState,
            localDraftState,
            historyState,
            selectedState,
            Trip40Rules.moveBy(
                readPlan(planState),
                day,
                stop.id,
                -1
            ),
            "已调整顺序"
        )
    }
}
