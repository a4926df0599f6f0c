package com.talvedor.lushu.android.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 统一的语义间距层：页面级只表达 “间距语义”，不直接写 dp。
 */
object PtlsSpacing {
    /**
     * The scale runs 2, 4, 8, 12, 16, 20. Section (28) sits outside it.
     */
    val Xs: Dp = 2.dp
    val Sm: Dp = 4.dp
    val Md: Dp = 8.dp
    val Lg: Dp = 12.dp
    val Xl: Dp = 16.dp
    val Xxl: Dp = 20.dp

    val Section: Dp = 28.dp

    // The names the screens read this scale under; a settings row's icon plate is 30dp.
    @get:JvmName("xs") val xs get() = Xs
    @get:JvmName("sm") val sm get() = Sm
    @get:JvmName("md") val md get() = Md
    @get:JvmName("lg") val lg get() = Lg
    @get:JvmName("xl") val xl get() = Xl
    val rowIconSize: Dp = 30.dp
}
