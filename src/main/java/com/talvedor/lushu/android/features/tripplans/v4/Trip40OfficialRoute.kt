package com.talvedor.lushu.android.features.tripplans.v4

/**
 * An official route as the trip editor offers it. A route read only from a list carries no days
 * yet, and a route counts as locked until a read says otherwise.
 */
data class Trip40OfficialRoute(
    val id: String,
    val title: String,
    val days: List<Trip40Day> = emptyList(),
    val unlocked: Boolean = false,
    val coverUrl: String? = null,
)
