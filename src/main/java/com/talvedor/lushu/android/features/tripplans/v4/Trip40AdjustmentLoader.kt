/*
 * Builds, on the default dispatcher, everything the adjustment screen shows for the chosen day
 * range and target day count. It runs the adjustment to get a preview, then measures each day's
 * drive minutes inside the inclusive range from..to and splits them into target groups. It also
 * counts the merged and single groups that Trip40Rules.tired flags, and the minimum day count.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun loadAdjustmentPresentation(
    plan: Trip40Plan,
    targetState: MutableIntState,
    fromState: MutableIntState,
    toState: MutableIntState,
): Trip40AdjustmentPresentation = withContext(Dispatchers.Default) {
    // Lets the long-running adjustment steps stop early once this scope is cancelled.
    val checkpoint = { ensureActive() }
    val preview = Trip40Adjust.adjust(
        p = plan,
        target = targetState.intValue,
        from = fromState.intValue,
        to = toState.intValue,
        checkpoint = checkpoint,
    )
    // subList excludes its end index, but to is inclusive, hence the +1: from=2, to=4 keeps days
    // 2, 3 and 4.
    val reviewPlan = plan.copy(days = plan.days.subList(fromState.intValue, toState.intValue + 1))
    val source = reviewPlan.days.indices.map { Trip40Rules.drive(reviewPlan, it).minutes }
    val groups = if (targetState.intValue < source.size) {
        Trip40Adjust.partition(source, targetState.intValue, checkpoint)
    } else {
        // When the target is not below the day count, each day is left as its own group: 3 days
        // with a target of 5 give 0..0, 1..1 and 2..2.
        source.indices.map { index -> index..index }
    }
    Trip40AdjustmentPresentation(
        source = plan,
        target = targetState.intValue,
        from = fromState.intValue,
        to = toState.intValue,
        preview = preview,
        drive = preview.plan.days.indices.map { index -> Trip40Rules.drive(preview.plan, index) },
        groups = groups,
        merged = groups.count { group ->
            group.count() > 1 && Trip40Rules.tired(group.sumOf { day -> source[day] })
        },
        single = groups.count { group ->
            group.count() == 1 && Trip40Rules.tired(source[group.first])
        },
        minimum = Trip40Adjust.minimumDays(source),
        sourceDays = source.size,
    )
}
