/*
 * Pairs done and total counts; nothing checks that done stays within total.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanChecklistCounts(
    val done: Int,
    val total: Int,
)
