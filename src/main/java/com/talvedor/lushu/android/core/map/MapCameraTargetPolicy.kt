/*
 * Turns map targets into camera positions: one function picks a cluster-splitting zoom, and the
 * other shifts the camera center so a point sits mid-view inside the safe area.
 */
package com.talvedor.lushu.android.core.map

import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.max

/** 每纬度对应的米数（近似常数）。 */
const val METERS_PER_DEGREE_LAT = 111_320.0

/**
 * 计算拆分聚类时的目标缩放级别：让聚类成员的包围宽度占可见宽度的 [targetFraction]，
 * 且至少比当前级别高 [minStep]，最终不超过 [maxZoom]。
 *
 * 注意：[memberSpanPx] 是当前缩放级别下的像素宽度，随缩放级别指数变化——每升一级翻倍。
 * 这里只要"当前宽度/目标宽度"就能直接换算出还要再升多少级（log2换底），不需要真去量
 * 不同层级上的像素值。
 */
fun clusterSplitZoom(
    currentZoom: Float,
    memberSpanPx: Float,
    visibleSpanPx: Float,
    maxZoom: Float,
    minStep: Float = 1f,
    targetFraction: Float = 0.5f,
): Float {
    // Clamping to 1 px keeps log2 finite when members overlap or the view has no size.
    val span = memberSpanPx.coerceAtLeast(1f)
    val visible = visibleSpanPx.coerceAtLeast(1f)
    // Example: a 100 px span in an 800 px view with fraction 0.5 gives log2(4) = 2, so zoom 12
    // becomes 14.
    val targetZoom = log2((visible * targetFraction) / span) + currentZoom
    return max(targetZoom, currentZoom + minStep).coerceAtMost(maxZoom)
}

/**
 * 按安全区偏移把"目标点应处于可见区中心"换算成地图应移动到的相机中心经纬度。
 *
 * 经度方向按纬度余弦修正（下限 0.05），纬度方向按每度固定米数换算。
 */
fun visibleCenterCameraTarget(
    latitude: Double,
    longitude: Double,
    safeArea: MapSafeAreaPixels,
    metersPerPixel: Double,
): Pair<Double, Double> {
    val latOffset = (safeArea.bottom - safeArea.top) / 2f
    val lngOffset = (safeArea.end - safeArea.start) / 2f
    // The floor caps the longitude shift near the poles, where the cosine nears zero.
    val cosLat = cos(Math.toRadians(latitude)).coerceAtLeast(0.05)
    val lngDelta = lngOffset * metersPerPixel / (cosLat * METERS_PER_DEGREE_LAT)
    val targetLat = latitude - latOffset * metersPerPixel / METERS_PER_DEGREE_LAT
    val targetLng = longitude + lngDelta
    return targetLat to targetLng
}
