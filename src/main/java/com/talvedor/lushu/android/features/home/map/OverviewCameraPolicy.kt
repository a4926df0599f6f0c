/*
 * Stateless camera decisions for the overview map. It derives bounds from the valid points of
 * routes or from a region's box, and pads any span smaller than MIN_SPAN. Boolean gates decide
 * when an initial fit or a region refit may run.
 */
package com.talvedor.lushu.android.features.home.map

import kotlin.math.max
import kotlin.math.min

/** 总览地图相机的纯裁决函数集。 */
internal object OverviewCameraPolicy {

    /** 全部有效线路点（含分支）加最小跨度补偿后的总览边界；无有效线路或所有点重合时返回 null。 */
    fun routesBounds(routes: List<OverviewRouteItem>): OverviewGeoBounds? {
        // Starting at the infinities lets the first valid point set both the minimum and the
        // maximum.
        var minLat = Double.POSITIVE_INFINITY
        var maxLat = Double.NEGATIVE_INFINITY
        var minLng = Double.POSITIVE_INFINITY
        var maxLng = Double.NEGATIVE_INFINITY
        var count = 0
        routes.forEach { route ->
            val points = route.routePoints.filter(::isValidPoint)
            // A route with fewer than two valid points is skipped together with its branches, so
            // branches alone never widen the bounds.
            if (points.size < 2) return@forEach
            count += 1
            (points + route.branches.flatten().filter(::isValidPoint)).forEach { p ->
                minLat = min(minLat, p[0]); maxLat = max(maxLat, p[0])
                minLng = min(minLng, p[1]); maxLng = max(maxLng, p[1])
            }
        }
        // Null also results when every contributing point is identical, for example a route whose
        // valid points are all the same point.
        if (count == 0 || minLat == maxLat && minLng == maxLng) return null
        // Example: a latitude span of 0.005 gets (0.02 - 0.005) / 2 = 0.0075 added on each side,
        // which gives a total span of 0.02.
        val padLat = if (maxLat - minLat < MIN_SPAN) (MIN_SPAN - (maxLat - minLat)) / 2 else 0.0
        val padLng = if (maxLng - minLng < MIN_SPAN) (MIN_SPAN - (maxLng - minLng)) / 2 else 0.0
        // Clamping to legal ranges can cut the padding near the poles or ±180°.
        return OverviewGeoBounds(
            (minLat - padLat).coerceAtLeast(-90.0), (minLng - padLng).coerceAtLeast(-180.0),
            (maxLat + padLat).coerceAtMost(90.0), (maxLng + padLng).coerceAtMost(180.0)
        )
    }

    /** 区域自身的边界框；名称按原样匹配，重名时取第一个，未知区域返回 null。 */
    fun regionBounds(regions: List<OverviewRegion>, name: String): OverviewGeoBounds? =
        regions.firstOrNull { it.name == name }?.let { OverviewGeoBounds(it.swLat, it.swLng, it.neLat, it.neLng) }

    /** “只看该区”的 bounds：仅用该区线路计算。 */
    fun regionRoutesBounds(routes: List<OverviewRouteItem>, region: String): OverviewGeoBounds? =
        routesBounds(routes.filter { it.region == region })

    /** 中国区总览范围。 */
    val CHINA_FIT = OverviewGeoBounds(17.0, 73.0, 54.0, 135.0)

    /**
     * The smallest span in degrees, applied separately to latitude and longitude.
     */
    private const val MIN_SPAN = 0.02

    /** 有效点：经纬度有限、在合法范围内且不是 (0, 0)。 */
    fun isValidPoint(point: DoubleArray): Boolean =
        point.size >= 2 && point[0].isFinite() && point[1].isFinite() &&
            point[0] in -90.0..90.0 && point[1] in -180.0..180.0 &&
            !(point[0] == 0.0 && point[1] == 0.0)

    /** 初次 fit 的令牌基值。 */
    const val INITIAL_FIT_TOKEN_BASE = -1000L

    /** 初次 fit 的次数上限。 */
    const val INITIAL_FIT_MAX = 3

    /** 初 fit 许可：有边界且 insets 已测量、无页级相机请求与用户触摸、未超次数上限。 */
    fun initialFitAllowed(
        hasBounds: Boolean,
        insetsMeasured: Boolean,
        pageCameraRequested: Boolean,
        userTouched: Boolean,
        fitCount: Int
    ): Boolean = hasBounds && insetsMeasured && !pageCameraRequested &&
        !userTouched && fitCount < INITIAL_FIT_MAX

    /** 再定位许可：刷新未待命且线路不在加载中。 */
    fun regionRefitReady(
        refreshArmed: Boolean,
        routesLoading: Boolean
    ): Boolean = !refreshArmed && !routesLoading
}
