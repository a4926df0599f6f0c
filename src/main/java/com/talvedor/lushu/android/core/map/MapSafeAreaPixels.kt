/*
 * Carries safe-area insets for each edge plus a margin, as float pixels.
 */
package com.talvedor.lushu.android.core.map

data class MapSafeAreaPixels(
    val top: Float,
    val end: Float,
    val bottom: Float,
    val start: Float,
    val margin: Float,
)
