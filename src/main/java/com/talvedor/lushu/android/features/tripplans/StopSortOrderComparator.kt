/*
 * Orders stops by ascending sortOrder; stops with equal sortOrder compare as equal.
 */
package com.talvedor.lushu.android.features.tripplans

import java.util.Comparator

internal class StopSortOrderComparator : Comparator<TripPlanStopItem> {
    override fun compare(a: TripPlanStopItem, b: TripPlanStopItem): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
