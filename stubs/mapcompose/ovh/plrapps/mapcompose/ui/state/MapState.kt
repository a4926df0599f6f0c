// Stand-in for the tiled-map library's state (ovh.plrapps.mapcompose), which no registry here
// serves: a small replacement written for the project, with only what it calls. It holds an image
// of fullWidth × fullHeight pixels cut into levels of tiles (the last level at full resolution, each
// level before it at half the size), the layers of tiles, and the viewport: scale (1 = full
// resolution), scroll (the viewport's top-left corner in scaled pixels) and rotation.
package ovh.plrapps.mapcompose.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import ovh.plrapps.mapcompose.api.TileDetailSnapshot
import ovh.plrapps.mapcompose.core.TileStreamProvider

class MapState(
    val levelCount: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val tileSize: Int = 256,
) {
    init {
        require(levelCount > 0 && fullWidth > 0 && fullHeight > 0 && tileSize > 0)
    }

    internal var currentScale by mutableFloatStateOf(1f)
    internal var currentScroll by mutableStateOf(Offset.Zero)
    internal var currentRotation by mutableFloatStateOf(0f)
    internal var viewport by mutableStateOf(IntSize.Zero)
    internal val layers = mutableStateListOf<Pair<String, TileStreamProvider>>()
    /** A scrollTo that came before the first layout, applied once the viewport is known. */
    internal var pendingCentroid: Triple<Double, Double, Float>? = null
    internal var tileDetailObserver: ((TileDetailSnapshot) -> Unit)? = null
    internal var lastTileDetailSnapshot: TileDetailSnapshot? = null
    internal val tileCanvasState = TileCanvasState(this)

    /** The smallest scale shows the whole image inside the viewport; the largest is 2× full size. */
    internal val minScale: Float
        get() = if (viewport.width <= 0 || viewport.height <= 0) 0f
        else minOf(viewport.width.toFloat() / fullWidth, viewport.height.toFloat() / fullHeight).coerceAtMost(MAX_SCALE)

    /** Sets scale and scroll, kept inside the image; with no viewport yet the values wait as given. */
    internal fun setViewport(scale: Float, scroll: Offset) {
        val next = scale.coerceIn(minScale, MAX_SCALE)
        currentScale = next
        val maxX = (fullWidth * next - viewport.width).coerceAtLeast(0f)
        val maxY = (fullHeight * next - viewport.height).coerceAtLeast(0f)
        currentScroll = if (viewport == IntSize.Zero) scroll else {
            // An image smaller than the viewport is centred on that axis.
            Offset(
                if (maxX > 0f) scroll.x.coerceIn(0f, maxX) else (fullWidth * next - viewport.width) / 2f,
                if (maxY > 0f) scroll.y.coerceIn(0f, maxY) else (fullHeight * next - viewport.height) / 2f,
            )
        }
    }

    /** Stops tile loading and drops the loaded tiles; the state is not used again after this. */
    fun shutdown() = tileCanvasState.shutdown()

    internal companion object {
        const val MAX_SCALE = 2f
    }
}
