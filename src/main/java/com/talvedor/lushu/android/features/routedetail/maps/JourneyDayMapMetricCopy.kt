/*
 * Title and subtitle text pair for a day map metric.
 */
package com.talvedor.lushu.android.features.routedetail.maps

data class JourneyDayMapMetricCopy(
    val title: String,
    val subtitle: String,
    )
