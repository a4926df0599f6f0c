/*
 * Holds one day's journey figures and rebuilds its display labels on each access, with journeyUnit
 * supplying the unit word used in the progress label.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import com.talvedor.lushu.android.features.routedetail.journeyUnit

/** Pure day-detail presentation model with its display formatting. */
data class JourneyDayPresentation(
    val dayIndex: Int,
    val journeyType: Int,
    val totalCount: Int,
    val title: String,
    val mileageText: String,
    val drivingDurationText: String,
    val freePoiCount: Int?,
    val paidPoiCount: Int?,
    val boardCount: Int?,
    val wordCount: Int?,
    val routeUsesPlayUnit: Boolean = false,
) {
    val unit: String get() = journeyUnit(routeUsesPlayUnit, journeyType)

    /**
     * When the total is one or less, the label shows only the day index and leaves out the 共 part.
     */
    val progressText: String
        get() = if (totalCount > 1) {
            "第 $dayIndex $unit · 共 $totalCount $unit"
        } else {
            "第 $dayIndex $unit"
        }

    /**
     * Blank parts are dropped and identical texts are shown once.
     */
    val summaryText: String
        get() = listOf(mileageText, drivingDurationText)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .joinToString(" · ")
}
