/*
 * Pairs the parsed day summaries with an optional summary of the locked days.
 */
package com.talvedor.lushu.android.features.routedetail

data class JourneySafeDirectory(
    val days: List<JourneyDaySummary>,
    val lockedSummary: JourneyLockedSummary?,
)
