/*
 * Picks which server record belongs to an annotation identity and builds the request body for
 * saving a pen layer.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure builders and selectors for the route-map annotation API contract.
 */
internal object RouteMapAnnotationContract {
    fun selectCurrent(
        records: List<RouteMapCloudRecord>,
        identity: RouteMapAnnotationIdentity
    ): RouteMapCloudSelection {
        // An exact client annotation id match wins, then the first record with the same asset
        // version; with neither, current is null.
        val selected = records.firstOrNull { it.clientAnnotationId == identity.clientAnnotationId }
            ?: records.firstOrNull { it.assetVersion == identity.assetVersion }
        // hasOlderVersion is true when any record has a non-blank asset version different from the
        // identity's, even if that record was not selected.
        return RouteMapCloudSelection(
            current = selected,
            hasOlderVersion = records.any { it.assetVersion.isNotBlank() && it.assetVersion != identity.assetVersion }
        )
    }

    /**
     * Owner and asset fields repeat at the top level and in the single annotation entry, and
     * contentJson is sent as a string rather than nested JSON.
     */
    fun syncBody(
        identity: RouteMapAnnotationIdentity,
        annotationId: Long?,
        contentJson: String,
        deviceId: String,
        appVersion: String
    ): JsonObject = buildJsonObject {
        put("assetType", "route_map")
        put("ownerType", "route")
        put("ownerId", identity.guideId)
        put("assetVersion", identity.assetVersion)
        put(
            "annotations",
            JsonArray(
                listOf(
                    buildJsonObject {
                        // When annotationId is null the id key is left out rather than sent as
                        // null.
                        annotationId?.let { put("id", it) }
                        put("clientAnnotationId", identity.clientAnnotationId)
                        put("assetType", "route_map")
                        put("ownerType", "route")
                        put("ownerId", identity.guideId)
                        put("assetVersion", identity.assetVersion)
                        put("annotationType", "pen")
                        put("contentJson", contentJson)
                        put("deviceId", deviceId)
                        put("appVersion", appVersion)
                    }
                )
            )
        )
    }
}
