/*
 * Runs drawBlock in full-size map coordinates by transforming the canvas with the map's scroll,
 * rotation and scale. Afterwards it restores the canvas and the draw size.
 */
package ovh.plrapps.mapcompose.api

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * The default implementation of the Canvas composable. See [Canvas].
 */
@Composable
fun DefaultCanvas(
    modifier: Modifier,
    mapState: MapState,
    drawBlock: DrawScope.() -> Unit
) {
    Canvas(modifier) {
        val originalSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.apply {
                translate(-mapState.scroll.x, -mapState.scroll.y)
                // Transforms apply to points in reverse order: scale first, then rotate, then
                // translate. The pivot is therefore in scaled pixels, e.g. centroidX 0.5, width
                // 1000, scale 2 gives x = 1000.
                rotate(mapState.rotation, pivot = Offset(
                    mapState.centroidX.toFloat() * mapState.fullSize.width * mapState.scale,
                    mapState.centroidY.toFloat() * mapState.fullSize.height * mapState.scale
                ))
                scale(mapState.scale, Offset.Zero)
            }
            drawBlock()
        } finally {
            drawContext.canvas.restore()
            drawContext.size = originalSize
        }
    }
}
