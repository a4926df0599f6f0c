/*
 * Adds a stop to a zero-based day of the trip plan by passing the result of Trip40Rules.add to
 * applyChange along with the shared plan, history, sync and notice state, then selects that day.
 * The pending candidate is cleared whether the stop was added or a notice explains why not.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun addStopToDay(
    stop: Trip40Stop,
    source: Trip40Catalog,
    d: Int,
    end: Boolean,
    notice: MutableState<String?>,
    noticeAction: MutableState<String?>,
    plan: MutableState<Trip40Plan>,
    server: Trip40LiveSession?,
    sync: Trip40SyncState,
    reconcileDraft: MutableState<Boolean>,
    localDraft: MutableState<Boolean>,
    history: MutableState<Trip40History>,
    selected: MutableState<Int>,
    candidate: MutableState<Trip40Stop?>
) {
    try {
        val route = stop.route
        // Unofficial stops can always be added; official ones need a non-null route that source
        // can read.
        val canApply = !stop.official ||
            (route != null && source.canRead(route))
        if (canApply) {
            // d is zero-based, so d = 0 shows the message for day 1.
            applyChange(
                server,
                sync,
                notice,
                noticeAction,
                reconcileDraft,
                plan,
                localDraft,
                history,
                selected,
                Trip40Rules.add(plan.value, d, stop, end),
                "已加到第 ${d + 1} 天",
            )
            selected.value = d
        } else {
            informNotice(notice, noticeAction, "暂时无法确认线路权限，请从官方线路里挑选")
        }
        candidate.value = null
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not shown as a failure notice; candidate is left
        // unchanged in that case.
        throw error
    } catch (_: Exception) {
        informNotice(notice, noticeAction, "暂时无法添加，请稍后重试")
        candidate.value = null
    }
}
