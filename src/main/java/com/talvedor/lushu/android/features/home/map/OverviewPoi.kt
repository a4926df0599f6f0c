package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.MapPinImages

/**
 * One overview POI. [markerImage] is the marker-size image selected from the POI's image
 * variants, and [pinImages] the pin images selected from the POI payload; either may be absent.
 */
data class OverviewPoi(
    val id: String,
    val guideId: Int,
    val title: String,
    val poiType: String,
    val latitude: Double,
    val longitude: Double,
    val description: String,
    val markerImage: ImageAssetSelection?,
    val pinImages: MapPinImages?,
) {
    /**
     * True when the POI has pin images, or a marker image with a preferred URL.
     */
    val hasUsableImage: Boolean
        get() = pinImages != null || markerImage?.preferredUrl != null
}
