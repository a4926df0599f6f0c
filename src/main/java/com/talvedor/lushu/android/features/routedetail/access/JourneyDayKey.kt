/*
 * Immutable per-day key; as a data class, equality and hashing compare all five fields.
 */
package com.talvedor.lushu.android.features.routedetail.access

data class JourneyDayKey(
    val dayIndex: Int,
    val dateId: String?,
    val journeyType: Int?,
    val serverUnlocked: Boolean? = null,
    val firstDayFullPreview: Boolean = false,
)
