/*
 * Maps a route group number to a palette color, a dotted flag, and halo stroke settings. Groups up
 * to five use their own color with solid lines. Later groups are dotted and reuse the colors in
 * DOTTED_ORDER.
 */
package com.talvedor.lushu.android.core.map

/**
 * 地图路线按分组编号取固定颜色。
 *
 * 编号从 1 开始；第 6 组及之后按固定顺序循环复用颜色并使用虚线，
 * 颜色只取决于分组编号。
 */
internal object RouteGroupPalette {
    private val LIGHT_BASE_COLORS = intArrayOf(
        0xFFB57A22.toInt(),
        0xFF08A0C8.toInt(),
        0xFFC35785.toInt(),
        0xFF7163BE.toInt(),
        0xFF0A6D17.toInt(),
    )

    private val DOTTED_ORDER = intArrayOf(2, 3, 4, 5, 1)

    const val STROKE_COLOR_DARK: Int = 0xFF14211D.toInt()
    const val STROKE_COLOR: Int = 0xFFFFFFFF.toInt()

    const val LINE_WIDTH_DP: Float = 4f
    const val STROKE_EXTRA_WIDTH_DP: Float = 3f

    /**
     * Numbers below 1 count as group 1, so they are solid and use the first color.
     */
    fun colorNumber(groupNumber: Int): Int =
        groupNumber.coerceAtLeast(1).let { number ->
            if (number <= LIGHT_BASE_COLORS.size) number else {
                // Group 6 gives (6 - 5 - 1) % 5 = 0, which selects color 2. Group 10 selects color
                // 1, and group 11 wraps back to color 2.
                DOTTED_ORDER[(number - LIGHT_BASE_COLORS.size - 1) % DOTTED_ORDER.size]
            }
        }

    fun color(groupNumber: Int): Int =
        LIGHT_BASE_COLORS[colorNumber(groupNumber) - 1]

    fun isDotted(groupNumber: Int): Boolean =
        groupNumber.coerceAtLeast(1) > LIGHT_BASE_COLORS.size

    fun strokeColor(night: Boolean): Int =
        if (night) STROKE_COLOR_DARK else STROKE_COLOR
}
