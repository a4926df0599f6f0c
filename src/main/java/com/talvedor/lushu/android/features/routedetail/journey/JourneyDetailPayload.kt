/*
 * Groups an optional intro point with highlight points; isEmpty holds only when both are absent.
 */
package com.talvedor.lushu.android.features.routedetail.journey

data class JourneyDetailPayload(
    val intro: JourneyDetailPoint? = null,
    val highlights: List<JourneyDetailPoint> = emptyList(),
) {
    val isEmpty: Boolean
        get() = intro == null && highlights.isEmpty()
}
