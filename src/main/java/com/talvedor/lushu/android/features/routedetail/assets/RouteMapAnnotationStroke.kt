/*
 * One drawn stroke with its tool, colour, opacity, width and point list; the defaults describe a
 * pen stroke.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapAnnotationStroke(
    val tool: RouteMapAnnotationTool = RouteMapAnnotationTool.PEN,
    val color: String = "#b8683f",
    val opacity: Float = 0.75f,
    val width: Float = 4.0f,
    val points: List<RouteMapAnnotationPoint> = emptyList()
)
