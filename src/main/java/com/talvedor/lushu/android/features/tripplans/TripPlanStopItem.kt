/*
 * Holds one stop of a trip plan as immutable data: identity, status and order, two optional
 * coordinate pairs, text fields and an optional image.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.image.ImageAssetSelection

/**
 * Only id, title and status lack defaults; empty strings and nulls mean absent, which
 * TripPlanStopPresentation relies on.
 */
data class TripPlanStopItem(
    val id: String,
    val title: String,
    val status: String,
    val sortOrder: Int = 0,
    val navigationEnabled: Boolean = true,
    val sourceType: String = "",
    val amapPoiId: String = "",
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gcjLatitude: Double? = null,
    val gcjLongitude: Double? = null,
    val poiType: String = "",
    val description: String = "",
    val userNote: String = "",
    val stayMinutes: Int? = null,
    val image: ImageAssetSelection? = null,
    val officialPoiId: String? = null,
)
