/*
 * Internal map content holding one main track, further tracks, map annotations, and a branch count
 * that defaults to zero.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.map.MapAnnotation

internal data class OfflineMapGameContent(
    val track: List<DoubleArray>,
    val additionalTracks: List<List<DoubleArray>>,
    val annotations: List<MapAnnotation>,
    val branchCount: Int = 0,
)
