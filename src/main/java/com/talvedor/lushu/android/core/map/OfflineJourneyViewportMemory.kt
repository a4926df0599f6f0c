/*
 * Keeps the offline view's zoom, pan and last focus token in one shared four-slot DoubleArray
 * state. record stores zoom clamped to 1..5 and pan divided by the viewport size. zoom, pan and
 * hasAppliedFocus read those slots back. Because pan is stored as a fraction, it rescales with the
 * viewport: x 200 at width 800 is stored as 0.25 and comes back as 100 at width 400.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** 离线导览视图的缩放与平移记忆。 */
class OfflineJourneyViewportMemory(
    private val snapshot: MutableState<DoubleArray?>,
) {
    /** 当前恢复出的缩放系数；未记录或不在 1.0..5.0 内时为 1.0。 */
    val zoom: Float
        get() = snapshot.value
            ?.getOrNull(0)
            ?.takeIf { it.isFinite() && it in 1.0..5.0 }
            ?.toFloat()
            ?: 1f

    /** 当前恢复出的平移量（按视区宽高折算回像素）；未记录时为零偏移。 */
    fun pan(size: IntSize): Offset {
        val values = snapshot.value ?: return Offset.Zero
        // A snapshot of any length other than four, or an empty viewport, gives no pan.
        if (values.size != 4 || size.width <= 0 || size.height <= 0) return Offset.Zero
        return Offset(
            x = (values[1] * size.width).toFloat(),
            y = (values[2] * size.height).toFloat(),
        )
    }

    /** 记录当前缩放与按视区宽高归一化的平移，并写入聚焦 token；未传入时沿用已记录的 token。 */
    fun record(
        zoom: Float,
        pan: Offset,
        size: IntSize,
        focusToken: Long? = null,
    ) {
        if (size.width <= 0 || size.height <= 0) return
        snapshot.value = doubleArrayOf(
            zoom.takeIf { it.isFinite() }?.coerceIn(1f, 5f)?.toDouble() ?: 1.0,
            (pan.x / size.width).takeIf { it.isFinite() }?.toDouble() ?: 0.0,
            (pan.y / size.height).takeIf { it.isFinite() }?.toDouble() ?: 0.0,
            focusToken?.toDouble() ?: snapshot.value?.getOrNull(3) ?: -1.0,
        )
    }

    /** 判断给定聚焦请求的 token 是否已被记录。 */
    fun hasAppliedFocus(request: MapFocusRequest): Boolean =
        snapshot.value?.getOrNull(3)?.toLong() == request.token
}
