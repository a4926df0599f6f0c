/*
 * Draws small vector symbols on a Compose Canvas from layers of SVG-style path strings.
 * symbolLayers supplies the ordered layers for each PtlsSymbol. PtlsSymbolIcon parses them once
 * per symbol and pairs each layer with its path. It then scales the canvas from the 24x24 grid to
 * the composable's size and fills and/or strokes every path in list order. Later layers paint over
 * earlier ones, so a layer in the cutout color drawn on top shows up as lines cut into the shape
 * beneath it.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.core.graphics.PathParser

/**
 * Default for cutoutColor; any layer whose fill or stroke is "K" paints with this instead of the
 * caller's main color.
 */
private val CutoutColor = Color(0xFF182420)

/**
 * Needs a sized modifier: at zero width or height the scale is 0 and nothing shows. A 48x48 box
 * gives scale 2, so a 1.9 stroke becomes 3.8 px wide. A non-square box stretches the symbol
 * because the x and y scales differ.
 */
@Composable
fun PtlsSymbolIcon(
    symbol: PtlsSymbol,
    color: Color,
    modifier: Modifier = Modifier,
    cutoutColor: Color = CutoutColor,
) {
    // Keyed on symbol only, so parsing runs again just when the symbol changes; a new color or
    // cutoutColor only redraws the cached paths.
    val parsedLayers = remember(symbol) {
        // mapNotNull drops any layer whose path parses to null, and the remaining layers still
        // draw in their original order.
        symbolLayers(symbol).mapNotNull { layer ->
            val path = PathParser.createPathFromPathData(layer.d)?.asComposePath()
            if (path == null) {
                null
            } else {
                // Paths otherwise keep the default nonzero fill rule. Even-odd makes an inner
                // subpath a hole, as with the inner circle of Ring or the inner circle of PersonX.
                if (layer.evenOdd) {
                    path.fillType = PathFillType.EvenOdd
                }
                // The layer is kept beside its path because fill, stroke, width, caps, joins and
                // alpha are read again on every draw.
                layer to path
            }
        }
    }
    Canvas(modifier = modifier) {
        // Path data is authored on a 24x24 grid.
        val scaleX = size.width / 24f
        // Example: a 36x24 box gives scaleX 1.5 and scaleY 1, so the grid is stretched
        // horizontally.
        val scaleY = size.height / 24f
        val drawContext = drawContext
        // The size is captured before transforming so the finally block can put drawContext back
        // exactly as this draw found it.
        val previousSize = drawContext.size
        // Paired with restore in finally, so the scale cannot leak into later drawing in the same
        // scope, even if a draw call throws.
        drawContext.canvas.save()
        try {
            // The pivot at the origin maps grid point 0,0 to the top-left corner. Stroke widths
            // are in grid units and scale along with the paths.
            drawContext.transform.scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero)
            // Within a layer the fill is drawn before the stroke, so a stroke sits on top of its
            // own fill. Each layer covers all layers before it.
            parsedLayers.forEach { (layer, path) ->
                // "K" selects the cutout color, any other non-empty value the main color.
                if (layer.fill.isNotEmpty()) {
                    // An empty fill string skips filling, which leaves stroke-only layers such as
                    // Gear and Code as plain outlines.
                    drawPath(
                        path = path,
                        color = if (layer.fill == "K") cutoutColor else color,
                        alpha = layer.alpha,
                    )
                }
                // The stroke reuses the path from the fill. For the CalClock circle, fill "T" and
                // stroke "K" give a main-color disc outlined in the cutout color.
                if (layer.stroke.isNotEmpty()) {
                    // Miter joins are used unless roundJoin is set. Round caps only change how
                    // open subpath ends look, such as the Gear spokes.
                    drawPath(
                        path = path,
                        color = if (layer.stroke == "K") cutoutColor else color,
                        alpha = layer.alpha,
                        style = Stroke(
                            width = layer.width,
                            cap = if (layer.round) StrokeCap.Round else StrokeCap.Butt,
                            join = if (layer.roundJoin) StrokeJoin.Round else StrokeJoin.Miter,
                        ),
                    )
                }
            }
        } finally {
            // Restoring here undoes the scale applied after save, on every exit from the try
            // block.
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}

/**
 * Each layer lists path data, then fill and stroke codes: "" skips that pass, "K" uses the cutout
 * color and any other value the main color. The order within each list is the paint order.
 */
private fun symbolLayers(symbol: PtlsSymbol): List<SymLayer> = when (symbol) {
    PtlsSymbol.Gear -> listOf(
        SymLayer("M5.6 12A6.4 6.4 0 1 0 18.4 12A6.4 6.4 0 1 0 5.6 12Z", "", "T", width = 1.9f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M9.6 12A2.4 2.4 0 1 0 14.4 12A2.4 2.4 0 1 0 9.6 12Z", "", "T", width = 1.9f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M12 2.7v2.9M12 18.4v2.9M21.3 12h-2.9M5.6 12H2.7M18.6 5.4l-2.1 2.1M7.5 16.5l-2.1 2.1M18.6 18.6l-2.1-2.1M7.5 7.5 5.4 5.4", "", "T", width = 1.9f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.Doc -> listOf(
        SymLayer("M6 2.5h8l4.5 4.5V20a1.8 1.8 0 0 1-1.8 1.8H6A1.8 1.8 0 0 1 4.2 20V4.3A1.8 1.8 0 0 1 6 2.5z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M8 11h8M8 14.4h8M8 17.8h5.2", "T", "K", width = 1.5f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.Book -> listOf(
        SymLayer("M7.2 2.6h11a1.6 1.6 0 0 1 1.6 1.6v15.6a1.6 1.6 0 0 1-1.6 1.6h-11A3 3 0 0 1 4.2 18.4V5.6a3 3 0 0 1 3-3z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M7.6 2.6v18.8", "T", "K", width = 1.5f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.CalClock -> listOf(
        SymLayer("M4 6.4A1.9 1.9 0 0 1 5.9 4.5h12.2A1.9 1.9 0 0 1 20 6.4v7.1a6 6 0 0 0-8.3 6.9H5.9A1.9 1.9 0 0 1 4 18.5z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M8 2.6v3.4M16 2.6v3.4", "T", "T", width = 1.9f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M4.4 9h15.2", "T", "K", width = 1.4f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M13 17.6A4.6 4.6 0 1 0 22.2 17.6A4.6 4.6 0 1 0 13 17.6Z", "T", "K", width = 1.3f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M17.6 15.6v2.2l1.6 1", "", "K", width = 1.4f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.Tray -> listOf(
        SymLayer("M4.6 12.2 6.2 5.8A1.8 1.8 0 0 1 8 4.4h8a1.8 1.8 0 0 1 1.8 1.4l1.6 6.4v5A1.9 1.9 0 0 1 17.5 19h-11a1.9 1.9 0 0 1-1.9-1.8z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M4.8 12.6h4.4l.8 1.9h4l.8-1.9h4.4", "", "K", width = 1.4f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M8.6 7.5h6.8M8 10h8", "T", "K", width = 1.3f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.Ticket -> listOf(
        SymLayer("M4.2 6.2A1.7 1.7 0 0 1 5.9 4.5h12.2a1.7 1.7 0 0 1 1.7 1.7v3.2a2.6 2.6 0 0 0 0 5.2v3.2a1.7 1.7 0 0 1-1.7 1.7H5.9a1.7 1.7 0 0 1-1.7-1.7v-3.2a2.6 2.6 0 0 0 0-5.2z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = true),
        SymLayer("M12 6.4v2M12 11v2M12 15.6v2", "T", "K", width = 1.4f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.Bed -> listOf(
        SymLayer("M3 5.2c0-.6.5-1 1-1s1 .4 1 1v6h14.2c1.6 0 2.8 1.3 2.8 2.9v5.7c0 .6-.5 1-1 1s-1-.4-1-1v-1.6H5v1.6c0 .6-.5 1-1 1s-1-.4-1-1z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M6.5 8.9A1.9 1.9 0 1 0 10.3 8.9A1.9 1.9 0 1 0 6.5 8.9Z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // The outline is stroked first, then the left half is filled over it, so only one side of the
    // shield is solid.
    PtlsSymbol.Shield -> listOf(
        SymLayer("M12 2.6 4.6 5.4v6.2c0 4.6 3 8.1 7.4 9.8 4.4-1.7 7.4-5.2 7.4-9.8V5.4z", "", "T", width = 1.8f, round = false, roundJoin = true, alpha = 1f, evenOdd = false),
        SymLayer("M12 2.6 4.6 5.4v6.2c0 4.6 3 8.1 7.4 9.8z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // One path holds both circles; even-odd leaves the ring between radius 3.8 and 9.2 filled and
    // the center empty.
    PtlsSymbol.Ring -> listOf(
        SymLayer("M12 2.8a9.2 9.2 0 1 1 0 18.4 9.2 9.2 0 0 1 0-18.4zm0 5.4a3.8 3.8 0 1 0 0 7.6 3.8 3.8 0 0 0 0-7.6z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = true),
        SymLayer("M12 3.4v4.4M12 16.2v4.4M3.4 12h4.4M16.2 12h4.4", "T", "K", width = 1.3f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // The bubble layer uses alpha 0.85, so where it overlaps the phone the phone shows through
    // slightly.
    PtlsSymbol.PhoneBubble -> listOf(
        SymLayer("M5 3.6c.9-.9 2.3-.9 3.1 0l1.7 1.8c.8.8.8 2.1 0 3l-.9.9c.4 1.1 1.2 2.3 2.2 3.3s2.2 1.8 3.3 2.2l.9-.9a2.1 2.1 0 0 1 3 0l1.8 1.7c.9.8.9 2.2 0 3.1l-1 1c-1 1-2.6 1.4-4 .8-2.5-1-5-2.7-7.2-4.9C5.7 13.4 4 10.9 3 8.4c-.5-1.4-.2-3 .9-4z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M14.2 3.2h5.2a1.5 1.5 0 0 1 1.5 1.5v3.4a1.5 1.5 0 0 1-1.5 1.5h-.7l-1.5 1.6-.2-1.6h-2.8a1.5 1.5 0 0 1-1.5-1.5V4.7a1.5 1.5 0 0 1 1.5-1.5z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 0.85f, evenOdd = false),
    )
    PtlsSymbol.EnvOpen -> listOf(
        SymLayer("M12 2.9 21 9v.4l-8.5 5-1 .001-8.5-5V9z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 0.92f, evenOdd = false),
        SymLayer("M3 11.2l8.4 4.9c.4.2.8.2 1.2 0L21 11.2v8A1.8 1.8 0 0 1 19.2 21H4.8A1.8 1.8 0 0 1 3 19.2z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // The cutout stroke runs along the fold from the nose, splitting the filled plane into two
    // visible halves.
    PtlsSymbol.Plane -> listOf(
        SymLayer("M21.3 2.9 2.6 10.1c-.7.3-.7 1.3.05 1.5l4.9 1.5 1.5 4.9c.2.75 1.2.75 1.5.05l7.2-18.7c.2-.5-.3-1-.8-.8z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 0.95f, evenOdd = false),
        SymLayer("M21.3 2.9 9.05 15.15", "", "K", width = 1.4f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // Both layers only stroke, with no fill pass, so the frame corners and bars stay hollow
    // outlines.
    PtlsSymbol.Code -> listOf(
        SymLayer("M3.4 7V5A1.6 1.6 0 0 1 5 3.4h2M17 3.4h2A1.6 1.6 0 0 1 20.6 5v2M20.6 17v2A1.6 1.6 0 0 1 19 20.6h-2M7 20.6H5A1.6 1.6 0 0 1 3.4 19v-2", "", "T", width = 1.8f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("M8 8.4v7.2M12 8.4v7.2M16 8.4v7.2", "", "T", width = 2.1f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    PtlsSymbol.PersonX -> listOf(
        SymLayer("M12 2.8a9.2 9.2 0 0 1 7 15.2 6 6 0 0 0-2.5-2.7 5.1 5.1 0 0 1 1.4-1.5A9.16 9.16 0 0 1 12 21 9.2 9.2 0 0 1 12 2.8zm0 4a3.1 3.1 0 1 1 0 6.2 3.1 3.1 0 0 1 0-6.2zM6.6 18a7.5 7.5 0 0 1 8-1.8 9.1 9.1 0 0 1-8 1.8z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 0.92f, evenOdd = true),
        SymLayer("M14.4 17.6A4.2 4.2 0 1 0 22.8 17.6A4.2 4.2 0 1 0 14.4 17.6Z", "T", "", width = 1f, round = false, roundJoin = false, alpha = 1f, evenOdd = false),
        SymLayer("m17 16 3.2 3.2M20.2 16 17 19.2", "T", "K", width = 1.4f, round = true, roundJoin = false, alpha = 1f, evenOdd = false),
    )
    // Round joins and caps keep the corners of the door outline and the arrow head smooth at width
    // 1.9.
    PtlsSymbol.Exit -> listOf(
        SymLayer("M13.4 8V5.4A1.9 1.9 0 0 0 11.5 3.5H6A1.9 1.9 0 0 0 4.1 5.4v13.2A1.9 1.9 0 0 0 6 20.5h5.5a1.9 1.9 0 0 0 1.9-1.9V16", "", "T", width = 1.9f, round = true, roundJoin = true, alpha = 1f, evenOdd = false),
        SymLayer("M9.6 12h10.6M17 8.8l3.2 3.2L17 15.2", "", "T", width = 1.9f, round = true, roundJoin = true, alpha = 1f, evenOdd = false),
    )
}
