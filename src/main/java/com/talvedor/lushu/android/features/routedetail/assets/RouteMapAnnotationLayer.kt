/*
 * Holds one serializable annotation layer for a route map image: its owner and guide ids, the
 * image size, an update time and its strokes.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.Serializable

/**
 * When decoding, missing assetType, ownerType or coordinateSchema keys fall back to their
 * defaults, while every other field must be present.
 */
@Serializable
data class RouteMapAnnotationLayer(
    val clientAnnotationId: String,
    val assetType: String = "route_map",
    val ownerType: String = "route",
    @Serializable(with = FlexibleStringSerializer::class)
    val ownerId: String,
    @Serializable(with = FlexibleStringSerializer::class)
    val guideId: String,
    val assetVersion: String,
    val coordinateSchema: String = "image-pixel-v2",
    val imageWidth: Int,
    val imageHeight: Int,
    val updatedAt: Double,
    val strokes: List<RouteMapAnnotationStroke>,
)
