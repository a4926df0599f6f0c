/*
 * Shared component heights and touch sizes as Dp values. Lowercase aliases exist only for
 * touchTarget and the two button heights, so InputHeight and MountainHeroHeight are readable only
 * under their capitalized names.
 */
package com.talvedor.lushu.android.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 尺寸语义集中：避免页面层写入 48.dp/52.dp 这类硬编码。
 */
object PtlsSizes {
    val TouchTarget: Dp = 48.dp
    val InputHeight: Dp = 52.dp
    val PrimaryButtonHeight: Dp = 46.dp
    val ConversionButtonHeight: Dp = 50.dp
    val MountainHeroHeight: Dp = 340.dp

    @get:JvmName("touchTarget") val touchTarget get() = TouchTarget
    @get:JvmName("primaryButtonHeight") val primaryButtonHeight get() = PrimaryButtonHeight
    @get:JvmName("conversionButtonHeight") val conversionButtonHeight get() = ConversionButtonHeight
}
