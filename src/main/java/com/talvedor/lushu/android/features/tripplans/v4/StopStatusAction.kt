/*
 * Click handler that asks Trip40Rules.status, with the flag true, for a new plan for one stop. It
 * then either commits that plan or explains why nothing changed. A result equal to the current
 * plan is treated as the day being full, so the user sees a notice and the plan is left alone. Any
 * other result goes through applyChange with the same shared states that the move actions use.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState

internal class StopStatusAction(
    private val day: Int,
    private val stop: Trip40Stop,
    private val planState: MutableState<Trip40Plan>,
    private val noticeState: MutableState<String?>,
    private val noticeActionState: MutableState<String?>,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val reconcileDraftState: MutableState<Boolean>,
    private val localDraftState: MutableState<Boolean>,
    private val historyState: MutableState<Trip40History>,
    private val selectedState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val plan = Trip40Rules.status(
            readPlan(planState),
            day,
            stop.id,
            true
        )
        // Equality with a fresh read of the plan means the rule made no change. Day index 0
        // appears in the notice as "第 1 天".
        if (plan == readPlan(planState)) {
            informNotice(
                noticeState,
                noticeActionState,
                "第 ${day + 1} 天已满 18 个，先把别的点设为备选"
            )
        } else {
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
                plan,
                "已改回要去"
            )
        }
    }
}
