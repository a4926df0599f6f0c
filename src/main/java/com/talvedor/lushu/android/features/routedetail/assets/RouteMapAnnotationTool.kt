/*
 * Serializable kind of stroke tool; each value is written as its lowercase serial name.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RouteMapAnnotationTool {
    @SerialName("pen")
    PEN,

    @SerialName("marker")
    MARKER
}
