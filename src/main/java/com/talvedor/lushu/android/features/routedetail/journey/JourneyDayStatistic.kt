/*
 * Holds one labelled value in a day's statistics list, keyed by id.
 */
package com.talvedor.lushu.android.features.routedetail.journey

data class JourneyDayStatistic(
    val id: String,
    val title: String,
    val value: String,
)
