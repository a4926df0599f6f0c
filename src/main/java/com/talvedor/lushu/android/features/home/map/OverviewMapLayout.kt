/*
 * Computes insets for the map's tool column, callout and notice from the measured tool width,
 * panel height and notice height. Whenever a measured size is zero or negative, a fixed fallback
 * is used instead.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 总览地图工具列、气泡与提示条的布局常量和位置计算。
 */
internal object OverviewMapLayout {
    val CALLOUT_RIGHT_INSET = 64.dp
    val TOOL_COLUMN_END_PADDING = 14.dp
    val TOOL_COLUMN_SAFE_GAP = 8.dp
    val LOCATE_BUTTON_SIZE = 44.dp
    val TOOL_COLUMN_GAP = 12.dp
    val FALLBACK_TOOL_COLUMN_BOTTOM = 226.dp
    val FALLBACK_PANEL_INSET = 210.dp
    val TOOL_COLUMN_BOTTOM_WITHOUT_PANEL = 96.dp

    /**
     * A zero or negative width falls back to 64dp. Otherwise, a widest tool of 30dp gives max(30,
     * 44) + 14 + 8 = 66dp.
     */
    fun toolColumnRightInset(widestToolWidth: Dp): Dp =
        if (widestToolWidth <= 0.dp) {
            CALLOUT_RIGHT_INSET
        } else {
            maxOf(widestToolWidth, LOCATE_BUTTON_SIZE) +
                TOOL_COLUMN_END_PADDING +
                TOOL_COLUMN_SAFE_GAP
        }

    /**
     * With no panel, the result is 96dp plus the notice height. A panel height of zero or less
     * uses the 226dp fallback. Otherwise, for example, a 180dp panel and a 20dp notice give 180 +
     * 20 + 12 = 212dp.
     */
    fun toolColumnBottom(
        showRoutePanel: Boolean,
        panelHeight: Dp,
        noticeHeight: Dp
    ): Dp = when {
        !showRoutePanel -> TOOL_COLUMN_BOTTOM_WITHOUT_PANEL + noticeHeight
        panelHeight <= 0.dp -> FALLBACK_TOOL_COLUMN_BOTTOM + noticeHeight
        else -> panelHeight + noticeHeight + TOOL_COLUMN_GAP
    }

    fun calloutBottomInset(panelHeight: Dp, noticeHeight: Dp): Dp =
        (if (panelHeight <= 0.dp) FALLBACK_PANEL_INSET else panelHeight) + noticeHeight

    /**
     * Uses the same 210dp fallback as the callout, but adds a fixed 8dp instead of the notice
     * height.
     */
    fun noticeBottom(panelHeight: Dp): Dp =
        (if (panelHeight <= 0.dp) FALLBACK_PANEL_INSET else panelHeight) + 8.dp
}
