package com.talvedor.lushu.android.features.tripplans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DayItemContent(
    private val items: List<*>,
    private val onDayClick: (Long, Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Every item must be a TripPlanOverviewDay; anything else throws ClassCastException.
        val day = items[index] as TripPlanOverviewDay
        // Day numbers start at 1, so index 0 shows as day 1.
        val dayNo = index + 1
        // The same click object is kept until onDayClick or day changes.
        val onClick = remember(onDayClick, day) {
            DayClickAction(onDayClick, day)
        }
        OverviewDayCard(
            dayNo = dayNo,
            day = day,
            onClick = onClick,
        )
    }
}
