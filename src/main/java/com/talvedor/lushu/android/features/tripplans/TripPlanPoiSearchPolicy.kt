/*
 * Normalizes POI search input: blank keywords become null, and radii are clamped to 1..50,000
 * metres.
 */
package com.talvedor.lushu.android.features.tripplans

object TripPlanPoiSearchPolicy {
    const val MAX_RADIUS_METERS = 50_000

    fun normalizedKeyword(value: String): String? = value.trim().takeIf { it.isNotEmpty() }

    fun boundedRadius(value: Int = MAX_RADIUS_METERS): Int = value.coerceIn(1, MAX_RADIUS_METERS)
}
