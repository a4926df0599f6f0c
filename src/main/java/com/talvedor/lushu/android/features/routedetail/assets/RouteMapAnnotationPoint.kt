/*
 * A serializable point: x and y are required, while w, p and t default to null.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapAnnotationPoint(
    val x: Float,
    val y: Float,
    val w: Float? = null,
    val p: Float? = null,
    val t: Float? = null,
)
