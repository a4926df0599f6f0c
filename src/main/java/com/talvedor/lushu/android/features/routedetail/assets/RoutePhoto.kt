/*
 * Holds a route photo's id and three image selections: grid, display and original.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.core.image.ImageAssetSelection

data class RoutePhoto(
    val id: String,
    val gridImage: ImageAssetSelection,
    val displayImage: ImageAssetSelection,
    val originalImage: ImageAssetSelection,
)
