/*
 * Holds the inputs for one guide's route detail: two required JSON payloads, several optional
 * ones, and flags for the sign-in and journey authentication states.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.NativeRouteDetail
import kotlinx.serialization.json.JsonElement

/**
 * Only guideId, isSignedIn, legacyDetail and journey must be passed; every other payload defaults
 * to null and both authentication flags default to false.
 */
data class RouteDetailAggregateInput(
    val guideId: Int,
    val isSignedIn: Boolean,
    val legacyDetail: JsonElement,
    val journey: JsonElement,
    val journeyAuthenticated: Boolean = false,
    val helperJourney: JsonElement? = null,
    val nativeDetail: NativeRouteDetail? = null,
    val photoData: JsonElement? = null,
    val svipData: JsonElement? = null,
    val minorJourney: JsonElement? = null,
    val minorJourneyAuthenticated: Boolean = false,
)
