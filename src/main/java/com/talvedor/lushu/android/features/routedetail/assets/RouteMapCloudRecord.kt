/*
 * One annotation record from the annotation API; the id and layer may be absent.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal data class RouteMapCloudRecord(
    val id: Long?,
    val clientAnnotationId: String?,
    val assetVersion: String,
    val layer: RouteMapAnnotationLayer?
)
