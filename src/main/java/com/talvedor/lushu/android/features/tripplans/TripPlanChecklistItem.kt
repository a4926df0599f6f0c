/*
 * Immutable checklist entry holding an id, title, category and whether it is checked.
 */
package com.talvedor.lushu.android.features.tripplans

data class TripPlanChecklistItem(
    val id: String,
    val title: String,
    val category: String,
    val checked: Boolean,
)
