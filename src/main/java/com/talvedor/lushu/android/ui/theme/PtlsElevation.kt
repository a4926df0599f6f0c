/*
 * Shared shadow elevations as Dp values, with lowercase aliases whose JvmName getters avoid
 * clashing with the capitalized getters.
 */
package com.talvedor.lushu.android.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 阴影高度常量集中在这里便于统一调整。
 */
object PtlsElevation {
    val Soft: Dp = 6.dp
    val Card: Dp = 12.dp
    val Cta: Dp = 7.dp

    @get:JvmName("soft") val soft get() = Soft
    @get:JvmName("card") val card get() = Card
    @get:JvmName("cta") val cta get() = Cta
}
