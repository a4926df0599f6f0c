// Stand-in for the tiled-map library's composable (ovh.plrapps.mapcompose), which no registry here
// serves: a small replacement written for the project. It draws the visible tiles of every layer,
// pans and zooms with one- and two-finger gestures, and puts [content] over the map.
package ovh.plrapps.mapcompose.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.ui.state.MapState

@Composable
fun MapUI(
    modifier: Modifier = Modifier,
    state: MapState,
    content: @Composable () -> Unit = {},
) {
    LaunchedEffect(state) {
        snapshotFlow { Triple(state.currentScale, state.currentScroll, state.viewport) to state.layers.size }
            .collect { state.tileCanvasState.update() }
    }
    Box(
        modifier
            .clipToBounds()
            .onSizeChanged { size ->
                val first = state.viewport == IntSize.Zero
                state.viewport = size
                val pending = state.pendingCentroid
                when {
                    pending != null -> state.scrollTo(pending.first, pending.second, pending.third)
                    // The first layout shows the whole image.
                    first -> state.setViewport(state.minScale, state.currentScroll)
                    else -> state.setViewport(state.currentScale, state.currentScroll)
                }
            }
            .pointerInput(state) {
                detectTransformGestures { centroid, pan, zoom, _ ->
                    val oldScale = state.currentScale
                    val newScale = (oldScale * zoom).coerceIn(state.minScale, MapState.MAX_SCALE)
                    // The image point under the fingers' centroid stays under it while zooming.
                    val scroll = (state.currentScroll + centroid) * (newScale / oldScale) - centroid - pan
                    state.setViewport(newScale, scroll)
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = state.currentRotation }) {
            val scale = state.currentScale
            val scroll = state.currentScroll
            state.tileCanvasState.tiles.forEach { (key, images) ->
                val span = state.tileCanvasState.tileSpan(key.level) * scale
                val left = key.col * span - scroll.x
                val top = key.row * span - scroll.y
                // Edge tiles are smaller than a full tile; each is drawn at its own size.
                images.forEach { image ->
                    val factor = span / state.tileSize * (1 shl key.subSample)
                    drawImage(
                        image,
                        dstOffset = IntOffset(left.toInt(), top.toInt()),
                        dstSize = IntSize((image.width * factor).toInt() + 1, (image.height * factor).toInt() + 1),
                    )
                }
            }
        }
        content()
    }
}
