/*
 * Shared corner shapes, built once and reused by every screen instead of being created per use.
 * The lowercase aliases forward to the capitalized shapes, and their JvmName getters keep them
 * from clashing with the capitalized getters.
 */
package com.talvedor.lushu.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 圆角语义转为共享对象，减少页面重复创建相同圆角。
 */
object PtlsShapes {
    val Small: RoundedCornerShape = RoundedCornerShape(8.dp)
    val Medium: RoundedCornerShape = RoundedCornerShape(10.dp)
    val Large: RoundedCornerShape = RoundedCornerShape(12.dp)
    /**
     * Only the top corners are rounded, so the bottom edge stays square.
     */
    val Sheet: RoundedCornerShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    val Xl: RoundedCornerShape = RoundedCornerShape(16.dp)
    val ExtraLarge: RoundedCornerShape = RoundedCornerShape(20.dp)
    /**
     * Compose clamps each corner radius to half of the shape's shorter side, so 999.dp produces
     * fully rounded ends at any ordinary height.
     */
    val Pill: RoundedCornerShape = RoundedCornerShape(999.dp)

    // The names the screens read these shapes under.
    @get:JvmName("small") val small get() = Small
    @get:JvmName("medium") val medium get() = Medium
    @get:JvmName("large") val large get() = Large
    @get:JvmName("sheet") val sheet get() = Sheet
    @get:JvmName("xl") val xl get() = Xl
    @get:JvmName("extraLarge") val extraLarge get() = ExtraLarge
    @get:JvmName("pill") val pill get() = Pill
}
