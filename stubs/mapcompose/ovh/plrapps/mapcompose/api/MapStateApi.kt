// Stand-in for the tiled-map library's state API (ovh.plrapps.mapcompose.api), which no registry
// here serves: a small replacement written for the project, with only what it calls.
package ovh.plrapps.mapcompose.api

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.util.UUID
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.state.MapState

val MapState.scale: Float get() = currentScale
val MapState.scroll: Offset get() = currentScroll
val MapState.rotation: Float get() = currentRotation
val MapState.fullSize: IntSize get() = IntSize(fullWidth, fullHeight)

/** The point of the image at the viewport's centre, as a fraction of its width (0..1). */
val MapState.centroidX: Double
    get() = (currentScroll.x + viewport.width / 2.0) / (fullWidth * currentScale)

/** The point of the image at the viewport's centre, as a fraction of its height (0..1). */
val MapState.centroidY: Double
    get() = (currentScroll.y + viewport.height / 2.0) / (fullHeight * currentScale)

/** Adds a layer of tiles drawn over the earlier ones; returns its id. */
fun MapState.addLayer(tileStreamProvider: TileStreamProvider): String =
    UUID.randomUUID().toString().also { layers += it to tileStreamProvider }

/** Centres the viewport on the image point ([x], [y]) given as fractions, at [destScale]. */
fun MapState.scrollTo(x: Double, y: Double, destScale: Float = scale) {
    val scaled = destScale.coerceIn(minScale, MapState.MAX_SCALE)
    setViewport(scaled, Offset((x * fullWidth * scaled - viewport.width / 2.0).toFloat(), (y * fullHeight * scaled - viewport.height / 2.0).toFloat()))
    pendingCentroid = if (viewport == IntSize.Zero) Triple(x, y, destScale) else null
    tileCanvasState.update()
}
