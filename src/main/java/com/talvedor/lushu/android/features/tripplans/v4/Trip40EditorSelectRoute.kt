/*
 * Fills the gap before a day from the official route of that day's first official stop. It selects
 * the day at once, then loads the route in a coroutine. It keeps the route days whose sources lie
 * strictly between the origin day's last source and this day's first source, loads each of them,
 * and inserts them at `day` through `addDaysToPlan`. Having no route or no matching days turns on
 * `searching`, and a locked route goes to `onUnlock`.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class Trip40EditorSelectRoute(
    private val day: Int,
    private val scope: CoroutineScope,
    private val selected: MutableState<Int>,
    private val plan: MutableState<Trip40Plan>,
    private val source: Trip40Catalog,
    private val onUnlock: (String) -> Unit,
    private val notice: MutableState<String?>,
    private val noticeAction: MutableState<String?>,
    private val searching: MutableState<Boolean>,
    private val server: Trip40LiveSession?,
    private val sync: Trip40SyncState,
    private val reconcileDraft: MutableState<Boolean>,
    private val localDraft: MutableState<Boolean>,
    private val history: MutableState<Trip40History>,
) : Function0<Unit> {
    override fun invoke() {
        setSelected(selected, day)
        // The route is read from the plan before launching; `days[day]` throws if `day` is out of
        // range.
        val route = readPlan(plan).days[day].stops.firstOrNull { it.official }
            ?.route
        scope.launch {
            try {
                if (route == null) {
                    informNotice(
                        notice,
                        noticeAction,
                        "请从官方线路里挑选要补的天",
                    )
                    searching.value = true
                    return@launch
                }
                val detail = source.route(route)
                val origin =
                    Trip40Rules.origin(readPlan(plan), day) ?: return@launch
                val head = readPlan(plan).days[origin.first].sources.lastOrNull()
                val tail = readPlan(plan).days[day].sources.firstOrNull()
                // Route days whose sources lie strictly between the origin day and this day
                val candidates =
                    detail.days.filter { candidate ->
                        head != null &&
                            tail != null &&
                            candidate.sources.any { it > head && it < tail }
                    }
                // Unlock is checked only after filtering, so a locked route never inserts days.
                if (!detail.unlocked) {
                    onUnlock(route)
                    return@launch
                }
                if (candidates.isEmpty()) {
                    searching.value = true
                    return@launch
                }
                // Days are fetched one after another in candidate order; any failure aborts the
                // whole insert and shows the retry notice.
                val items =
                    candidates.map {
                        source.day(it)
                    }
                addDaysToPlan(
                    plan = plan,
                    notice = notice,
                    noticeAction = noticeAction,
                    server = server,
                    sync = sync,
                    reconcileDraft = reconcileDraft,
                    localDraft = localDraft,
                    history = history,
                    selected = selected,
                    searching = searching,
                    items = items,
                    at = day,
                )
            } catch (error: CancellationException) {
                // Rethrowing keeps scope cancellation working instead of turning it into the error
                // notice.
                throw error
            } catch (error: Exception) {
                informNotice(
                    notice,
                    noticeAction,
                    "官方行程暂时无法读取，请稍后重试",
                )
                return@launch
            }
        }
    }
}
