/*
 * An immutable description of one map marker. Only the title and coordinates are required; every
 * other display option has a default, so callers set just what they need and rely on data-class
 * equality and copy.
 */
package com.talvedor.lushu.android.core.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.MapPinImages

data class MapAnnotation(
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val kind: Kind = Kind.NORMAL,
    val id: String? = null,
    val selected: Boolean = false,
    val poiType: String? = null,
    val sortOrder: Int? = null,
    val sequence: Int? = null,
    val forcePoiLabel: Boolean = false,
    val nameLabel: Boolean = false,
    val photoImage: ImageAssetSelection? = null,
    val description: String = "",
    val expanded: Boolean = false,
    val dayNumber: Int? = null,
    val groupNumber: Int? = null,
    val labelCollapsed: Boolean = false,
    val pinImages: MapPinImages? = null,
    val tripPlanV4Marker: Boolean = false,
    val hideBehindRegionBubbles: Boolean = false,
) {
    /**
     * Annotations that set no other kind use NORMAL.
     */
    enum class Kind {
        START,
        END,
        NORMAL,
        ERROR,
        DAY,
        BRANCH,
        ROUTE,
        PENDING_STOP,
        CANDIDATE,
    }
}
