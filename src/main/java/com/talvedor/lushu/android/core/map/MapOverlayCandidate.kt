/*
 * One placement option: the box size in pixels and the anchor's fractional position inside it.
 */
package com.talvedor.lushu.android.core.map

data class MapOverlayCandidate(
    val placement: MapLabelPlacement,
    val width: Int,
    val height: Int,
    val anchorX: Float,
    val anchorY: Float
)
