/*
 * Turns safe-area pixel insets plus a base margin into camera fit padding, and scales each axis
 * down so that its two sides together stay within a share of the viewport.
 */
package com.talvedor.lushu.android.core.map

internal fun cameraFitPadding(
    safeArea: MapSafeAreaPixels,
    base: Int,
    viewportWidth: Int = 0,
    viewportHeight: Int = 0,
    maxAxisRatio: Float = 0.7f,
): MapCameraPadding {
    // Negative insets are clamped to zero before base is added, on both axes.
    val baseHorizontal = base + safeArea.start.coerceAtLeast(0f)
    val baseHorizontalEnd = base + safeArea.end.coerceAtLeast(0f)
    val maxHorizontal = viewportWidth * maxAxisRatio
    val horizontalTotal = baseHorizontal + baseHorizontalEnd
    // Example: a width of 1000 with ratio 0.7 caps the axis at 700, so start 500 and end 500 both
    // scale by 0.7 to 350. A zero width skips scaling.
    val (start, end) = if (viewportWidth > 0 && horizontalTotal > maxHorizontal) {
        val scale = maxHorizontal / horizontalTotal
        baseHorizontal * scale to baseHorizontalEnd * scale
    } else {
        baseHorizontal to baseHorizontalEnd
    }
    val baseTop = base + safeArea.top.coerceAtLeast(0f)
    val baseBottom = base + safeArea.bottom.coerceAtLeast(0f)
    val maxVertical = viewportHeight * maxAxisRatio
    val verticalTotal = baseTop + baseBottom
    val (top, bottom) = if (viewportHeight > 0 && verticalTotal > maxVertical) {
        val scale = maxVertical / verticalTotal
        baseTop * scale to baseBottom * scale
    } else {
        baseTop to baseBottom
    }
    // toInt truncates the scaled floats toward zero.
    return MapCameraPadding(
        start.toInt(),
        top.toInt(),
        end.toInt(),
        bottom.toInt(),
    )
}
