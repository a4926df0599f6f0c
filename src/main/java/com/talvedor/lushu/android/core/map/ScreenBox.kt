package com.talvedor.lushu.android.core.map

private data class ScreenBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Strict comparisons mean boxes that only share an edge do not intersect.
     */
    fun intersects(other: ScreenBox): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}
