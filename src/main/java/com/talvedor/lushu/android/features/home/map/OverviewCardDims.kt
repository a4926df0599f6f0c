/*
 * Fixed Compose sizes for the overview route card, which is always 152dp wide: cover height, body
 * padding, metric gaps, minimum action height, text sizes and a small safety margin, shared as
 * read-only values.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 总览地图路书小卡的尺寸常量。
 */
internal object OverviewCardDims {
    val WIDTH: Dp = 152.dp
    val COVER: Dp = 72.dp
    val BODY_HORIZONTAL: Dp = 9.dp
    val BODY_TOP: Dp = 8.dp
    val BODY_BOTTOM: Dp = 4.dp
    val METRICS_TOP: Dp = 4.dp
    val METRIC_H_GAP: Dp = 6.dp
    val METRIC_V_GAP: Dp = 3.dp
    val ACTION_MIN_HEIGHT: Dp = 44.dp
    val TITLE_SIZE = 15.sp
    val METRIC_SIZE = 12.sp
    val STATUS_SIZE = 12.sp
    val SAFETY: Dp = 4.dp
}
