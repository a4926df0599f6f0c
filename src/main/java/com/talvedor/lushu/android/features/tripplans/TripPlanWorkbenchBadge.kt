/*
 * Pairs a workbench badge's text with its tone.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanWorkbenchBadge(
    val text: String,
    val tone: TripPlanWorkbenchBadgeTone,
)
