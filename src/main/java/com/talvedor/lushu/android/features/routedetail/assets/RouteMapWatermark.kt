/*
 * Draws a faint, repeated text label over a map and clips it to the part of the view that the
 * scaled map image covers. routeMapImageVisibleRect turns the map's scale and scroll into that
 * on-screen rectangle. RouteMapWatermark reads scale and scroll from MapState each time it draws,
 * clips its content to the result, and draws nothing when the result is null.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scroll
import ovh.plrapps.mapcompose.ui.state.MapState
import kotlin.math.max
import kotlin.math.min

internal fun routeMapImageVisibleRect(
    scale: Double,
    scrollX: Double,
    scrollY: Double,
    imageWidth: Int,
    imageHeight: Int,
    viewportWidth: Float,
    viewportHeight: Float,
): Rect? {
    // Non-finite (including NaN) or non-positive scale, and an empty image or viewport, give null
    // rather than a rectangle built from sizes that make no sense.
    if (!scale.isFinite() || scale <= 0.0 || imageWidth <= 0 || imageHeight <= 0 || viewportWidth <= 0f || viewportHeight <= 0f) return null

    // A negative scroll means the image starts inside the viewport. For example, scrollX -100
    // gives left 100, while scrollX 200 gives left 0.
    val left = max(0.0, -scrollX)
    val top = max(0.0, -scrollY)
    // The scaled image edge is cut at the viewport edge. For example, scale 2, width 500, scrollX
    // 200 and viewport 800 give min(800, 800) = 800.
    val right = min(viewportWidth.toDouble(), imageWidth.toDouble() * scale - scrollX)
    val bottom = min(viewportHeight.toDouble(), imageHeight.toDouble() * scale - scrollY)
    // An image scrolled fully out of view gives an empty or inverted span, which is returned as
    // null.
    if (right <= left || bottom <= top) return null

    return Rect(
        left = left.toFloat(),
        top = top.toFloat(),
        right = right.toFloat(),
        bottom = bottom.toFloat(),
    )
}

@Composable
fun RouteMapWatermark(
    label: String,
    mapState: MapState,
    imageWidth: Int,
    imageHeight: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.drawWithContent {
            // A null rectangle returns before drawContent, so no watermark text is drawn at all.
            val visibleRect = routeMapImageVisibleRect(
                scale = mapState.scale.toDouble(),
                scrollX = mapState.scroll.x.toDouble(),
                scrollY = mapState.scroll.y.toDouble(),
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                viewportWidth = size.width,
                viewportHeight = size.height,
            ) ?: return@drawWithContent
            val left = visibleRect.left
            val top = visibleRect.top
            val right = visibleRect.right
            val bottom = visibleRect.bottom
            val drawScope = this
            val canvas = drawScope.drawContext.canvas
            val previousSize = drawScope.drawContext.size
            // Saving the canvas keeps the clip local to this draw. The finally block restores the
            // canvas and the draw size even if drawContent throws.
            canvas.save()
            try {
                drawScope.drawContext.transform.clipRect(
                    left = left,
                    top = top,
                    right = right,
                    bottom = bottom,
                    clipOp = ClipOp.Intersect,
                )
                drawContent()
            } finally {
                canvas.restore()
                drawScope.drawContext.size = previousSize
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            // The grid is five rows of two labels each, all at a small alpha so the map stays
            // readable.
            repeat(5) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(2) {
                        Text(
                            text = label,
                            modifier = Modifier.rotate(-24f),
                            color = PtlsColors.brandPanel.copy(alpha = 0.08f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
