/*
 * Turns route data into display strings and UI states for the home map list, with no state of its
 * own. metricParts passes positive distances and word counts to distancePart and wordPart, which
 * share the kilometers rounding helper. cardStatus feeds cardStatusText. metricLineCount works on
 * item widths that the caller has already measured.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.core.network.RouteCardMetrics
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 首页地图列表 UI 的纯展示决策。
 */
object HomeOverviewMapPresentation {
    /**
     * 未选地区时面板头的文案
     */
    const val PANEL_HEADER = "地图范围内的线路 · 点卡片在地图上突出显示"
    fun panelHeader(selectedRegion: String?): String {
        // Null, empty or blank names fall back to PANEL_HEADER; " 云南 " becomes "云南的线路".
        val name = selectedRegion?.trim().orEmpty()
        return if (name.isNotEmpty()) "${name}的线路" else PANEL_HEADER
    }

    /** 列表项的一项指标：数值 + 单位 */
    data class MetricPart(val value: String, val unit: String)

    /**
     * The order is days, distance, POIs, then words. Null metrics gives an empty list.
     */
    fun metricParts(metrics: RouteCardMetrics?): List<MetricPart> {
        // 只展示大于 0 的指标
        return listOfNotNull(
            metrics?.dayCount?.takeIf { it > 0 }?.let { MetricPart("$it", "天") },
            metrics?.distanceMeters?.takeIf { it > 0 }?.let(::distancePart),
            metrics?.poiCount?.takeIf { it > 0 }?.let { MetricPart("$it", "点") },
            metrics?.guideWordCount?.takeIf { it > 0 }?.let(::wordPart),
        )
    }

    /** 按 FlowRow 的换行规则累加宽度，估算指标占用的行数 */
    fun metricLineCount(itemWidths: List<Int>, maxWidth: Int, spacing: Int): Int {
        if (itemWidths.isEmpty()) return 0
        var lines = 1
        var used = 0
        itemWidths.forEach { width ->
            val next = if (used == 0) width else used + spacing + width
            if (used > 0 && next > maxWidth) {
                lines += 1
                used = width
            } else {
                used = next
            }
        }
        return lines
    }

    /** 距离：小于 1 公里用米，否则一位小数公里 */
    fun distancePart(meters: Int): MetricPart {
        return if (meters < 1_000) {
            // Negative input from a direct caller shows as "0".
            MetricPart(meters.coerceAtLeast(0).toString(), "米")
        } else {
            // 1500 gives "1.5", 1000 gives "1" and 1950 rounds to "2".
            MetricPart(kilometers(meters), "公里")
        }
    }

    /** 字数：一万以上走'X.X万' */
    fun wordPart(words: Int): MetricPart {
        return if (words >= 10_000) {
            // 12345 gives "1.2万" and 20000 gives "2万".
            MetricPart("${kilometers(words, divisor = 10_000)}万", "字")
        } else {
            MetricPart(words.coerceAtLeast(0).toString(), "字")
        }
    }

    private fun kilometers(meters: Int, divisor: Int = 1_000): String {
        // The divisors are powers of ten, so the quotient always ends and divide cannot throw.
        val value = BigDecimal(meters).divide(BigDecimal(divisor))
        // toPlainString keeps results such as 10.0 as "10" after stripTrailingZeros would
        // otherwise give 1E+1.
        return value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

    /**
     * 卡片在地图上的状态：没上图的标为 NotOnMap，选中的标为 Selected
     */
    enum class CardStatus { None, Selected, NotOnMap }
    fun isDrawable(route: OverviewRouteItem): Boolean {
        return route.drawableMainSegments.isNotEmpty()
    }

    fun cardStatus(route: OverviewRouteItem, selected: Boolean): CardStatus {
        // A route that cannot be drawn is NotOnMap even when it is selected.
        return if (!isDrawable(route)) CardStatus.NotOnMap else if (selected) CardStatus.Selected else CardStatus.None
    }

    fun cardStatusText(status: CardStatus): String? {
        return when (status) {
            CardStatus.None -> null
            CardStatus.Selected -> "已选中"
            CardStatus.NotOnMap -> "地图上未显示"
        }
    }

    enum class CoverBadge { Vip, Free }

    fun coverBadge(route: OverviewRouteItem): CoverBadge {
        // A null isFree counts as Vip.
        return if (route.isFree == true) CoverBadge.Free else CoverBadge.Vip
    }

    fun toggledSelection(current: Int?, tapped: Int): Int? {
        // Tapping the selected route again clears the selection. Tapping another route switches to
        // it.
        return if (current == tapped) null else tapped
    }
}
