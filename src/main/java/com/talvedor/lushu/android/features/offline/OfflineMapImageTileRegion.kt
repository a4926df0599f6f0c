/*
 * Pairs a rectangular tile area with the sample size chosen for it.
 */
package com.talvedor.lushu.android.features.offline

import android.graphics.Rect

internal data class OfflineMapImageTileRegion(
    val bounds: Rect,
    val sampleSize: Int,
)
