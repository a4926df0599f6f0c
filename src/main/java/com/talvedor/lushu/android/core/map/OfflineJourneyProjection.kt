/*
 * Holds the journey tracks, annotated markers and a center, all projected to screen offsets.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.ui.geometry.Offset

data class OfflineJourneyProjection(
    val track: List<Offset>,
    val additionalTracks: List<List<Offset>>,
    val markers: List<Pair<MapAnnotation, Offset>>,
    val center: Offset,
)
