/*
 * Stateless geometry for an image that zooms by pinch and double tap, covering scale limits,
 * inline height, fit-to-viewport sizing and pan bounds. fittedContentSize gives the unscaled
 * content box that clampOffset and doubleTap take as content. maxPan turns scale, view and content
 * into a symmetric bound that clampOffset applies to each axis. offsetAfterPinch returns an
 * unclamped offset, while doubleTap clamps its own.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ZoomableImageGeometry {
    const val MIN_SCALE = 1f
    const val MAX_SCALE = 5f
    const val DOUBLE_TAP_SCALE = 2.5f
    const val INLINE_MIN_HEIGHT_DP = 160f
    const val INLINE_MAX_HEIGHT_DP = 560f
    const val INLINE_PLACEHOLDER_HEIGHT_DP = 204f

    fun clampScale(scale: Float): Float {
        // NaN or infinity resets to MIN_SCALE instead of passing through min and max.
        if (!scale.isFinite()) return MIN_SCALE
        return min(MAX_SCALE, max(MIN_SCALE, scale))
    }

    fun inlineHeightDp(
        containerWidthDp: Float,
        imageWidth: Float,
        imageHeight: Float,
    ): Float {
        if (containerWidthDp <= 0f || imageWidth <= 0f || imageHeight <= 0f) {
            return INLINE_PLACEHOLDER_HEIGHT_DP
        }
        // A 360dp container showing a 1200x800 image gives 240dp; the result is clamped to
        // 160..560 and rounded to whole dp.
        val realHeight = containerWidthDp * imageHeight / imageWidth
        return realHeight
            .coerceIn(INLINE_MIN_HEIGHT_DP, INLINE_MAX_HEIGHT_DP)
            .roundToInt()
            .toFloat()
    }

    fun fittedContentSize(
        viewport: Size,
        natural: Size?,
    ): Size {
        if (
            natural == null ||
            natural.width <= 0f ||
            natural.height <= 0f ||
            viewport.width <= 0f ||
            viewport.height <= 0f
        ) {
            return viewport
        }
        // The smaller ratio makes the whole image fit, so a 1000x1000 image in a 400x800 viewport
        // scales by 0.4 to 400x400.
        val fitScale = min(viewport.width / natural.width, viewport.height / natural.height)
        return Size(
            width = natural.width * fitScale,
            height = natural.height * fitScale,
        )
    }

    fun maxPan(scale: Float, viewSize: Float, contentSize: Float): Float {
        if (scale <= MIN_SCALE || viewSize <= 0f) return 0f
        // The offset moves content from a centred position, so the bound is half the scaled
        // overflow; content 400 at scale 2 in view 400 allows 200 each way.
        return max(0f, (contentSize * scale - viewSize) / 2f)
    }

    fun clampOffset(
        offset: Offset,
        scale: Float,
        viewport: Size,
        content: Size,
    ): Offset {
        val maxX = maxPan(scale, viewport.width, content.width)
        val maxY = maxPan(scale, viewport.height, content.height)
        return Offset(
            x = if (maxX == 0f) 0f else offset.x.coerceIn(-maxX, maxX),
            y = if (maxY == 0f) 0f else offset.y.coerceIn(-maxY, maxY),
        )
    }

    fun offsetAfterPinch(
        offset: Offset,
        scale: Float,
        nextScale: Float,
        centroid: Offset,
        centroidMovement: Offset,
        viewportCenter: Offset,
    ): Offset {
        if (scale <= 0f) return offset
        val previousCentroid = centroid - centroidMovement
        // The content point under the previous centroid stays under the moved centroid, because
        // its distance from centre plus offset is scaled by nextScale / scale.
        return centroid - viewportCenter - (previousCentroid - viewportCenter - offset) * (nextScale / scale)
    }

    fun doubleTap(
        scale: Float,
        tap: Offset,
        viewport: Size,
        content: Size,
    ): Pair<Float, Offset> {
        // Any scale clearly above MIN_SCALE toggles back to unzoomed, and the 0.01 margin absorbs
        // float drift near 1.
        if (scale > MIN_SCALE + 0.01f) {
            return MIN_SCALE to Offset.Zero
        }
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        // The tapped point stays in place: a tap 100px left of centre gives an offset of 150 at
        // scale 2.5, before clamping.
        val rawOffset = (center - tap) * (DOUBLE_TAP_SCALE - 1f)
        return DOUBLE_TAP_SCALE to clampOffset(rawOffset, DOUBLE_TAP_SCALE, viewport, content)
    }
}
