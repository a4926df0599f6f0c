/*
 * Picks the context label for a search result stop, preferring server text and falling back to an
 * official-day or map-place label.
 */
@file:JvmName("Trip40CatalogKt")

package com.talvedor.lushu.android.features.tripplans.v4

internal fun Trip40Stop.searchContextKey(): String =
    if (official) "$route:$sourceDayId:$poiId" else id

internal fun Trip40SearchResults.context(stop: Trip40Stop): String =
    pointContexts[stop.searchContextKey()]?.takeIf { it.isNotBlank() } ?: if (stop.official) {
        listOfNotNull("官方地点", stop.officialDay?.let { "官方第 $it 天" }).joinToString(" · ")
    } else {
        "地图地点"
    }
