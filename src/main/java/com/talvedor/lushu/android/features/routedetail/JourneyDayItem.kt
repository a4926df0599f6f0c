/*
 * Immutable value for one journey day in route detail, pairing ready-made display text with
 * optional counts, metrics and access flags; copy() can derive changed variants.
 */
package com.talvedor.lushu.android.features.routedetail

/**
 * Left to defaults, an item is locked, reports no metrics, has empty duration and description
 * text, and null counts.
 */
data class JourneyDayItem(
    val id: String,
    val dateId: String?,
    val dayIndex: Int,
    val journeyType: Int?,
    val title: String,
    val mileageText: String,
    val drivingDurationText: String = "",
    val description: String = "",
    val poiCount: Int? = null,
    val freePoiCount: Int? = null,
    val paidPoiCount: Int? = null,
    val boardCount: Int? = null,
    val wordCount: Int? = null,
    val distanceMeters: Long? = null,
    val guideWordCount: Long? = null,
    val metricsAvailable: Boolean = false,
    val locked: Boolean = true,
    val directoryAuthoritative: Boolean = false,
    val firstDayFullPreview: Boolean = false
)
