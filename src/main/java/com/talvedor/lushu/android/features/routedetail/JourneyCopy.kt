/*
 * Supplies the route detail screen's Chinese UI text, where each function returns wording about a
 * single route or play unit when playUnit is true and wording about one day of a trip otherwise.
 */
package com.talvedor.lushu.android.features.routedetail

internal object JourneyCopy {
    fun detailTitle(playUnit: Boolean): String = if (playUnit) "线路详情" else "行程详情"

    fun overviewLoading(playUnit: Boolean): String =
        if (playUnit) "正在加载当前玩法路线" else "正在加载当天路线"

    fun overviewPickTitle(playUnit: Boolean): String =
        if (playUnit) "先选一条" else "先选一天"

    fun overviewPickHint(playUnit: Boolean): String =
        if (playUnit) "选某条才能导航" else "选某天才能导航"

    /**
     * Unlike overviewPickHint, this wording tells the user that navigation stays unavailable until
     * a specific route or day is selected.
     */
    fun overviewNeedsSelectionHint(playUnit: Boolean): String =
        if (playUnit) "选中具体一条后才可导航" else "选中具体天后才可导航"

    fun overviewFallbackRoute(playUnit: Boolean): String =
        if (playUnit) "当前玩法路线" else "当天路线"

    fun openMapLabel(playUnit: Boolean): String =
        if (playUnit) "查看本条地图" else "查看当日地图"

    fun startNavigationLabel(playUnit: Boolean): String =
        if (playUnit) "开始线路导航" else "开始今日导航"

    fun elevationLoadingSide(playUnit: Boolean): String =
        if (playUnit) "正在加载所选玩法" else "正在加载所选日"

    fun elevationUnavailable(playUnit: Boolean): String =
        if (playUnit) "这条玩法暂无海拔数据" else "这天暂无海拔数据"
}
