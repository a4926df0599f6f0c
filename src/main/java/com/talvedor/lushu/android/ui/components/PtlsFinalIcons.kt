/*
 * Draws line icons with Compose from SVG-style path strings authored on a 24 by 24 grid. iconPaths
 * maps a PtlsFinalIcon value plus a filled flag to an IconPaths that holds stroke strings and fill
 * strings. The composable parses those strings through composePath and caches the results with
 * remember, so parsing happens again only when the icon or flag changes. At draw time the Canvas
 * scales the 24-unit space to its own size, then paints every fill path and after that every
 * stroke path, all in the single tint color. Only four branches of the lookup have a distinct
 * filled variant; every other icon ignores the flag.
 */
package com.talvedor.lushu.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.graphics.PathParser

/**
 * Renders one icon into whatever size the modifier gives it, since Canvas has no intrinsic size.
 * The same tint is used for fills and strokes, so an icon cannot mix colors.
 */
@Composable
fun PtlsFinalIcon(
    icon: PtlsFinalIcon,
    modifier: Modifier = Modifier,
    tint: Color,
    filled: Boolean = false,
    contentDescription: String? = null,
) {
    // Keyed on both icon and filled, because the four branches with filled variants return
    // different lists for the two flag values. iconPaths only builds string lists, but keying
    // avoids rebuilding them on every recomposition.
    val paths = remember(icon, filled) { iconPaths(icon, filled) }
    // Keyed on paths, and IconPaths is a data class compared by content. Switching between two
    // icons whose lists are equal, such as Trash and AnnotTrash, keeps the already parsed paths.
    // mapNotNull drops any string for which composePath yields null, so that entry is simply not
    // drawn.
    val strokePaths = remember(paths) { paths.strokes.mapNotNull { it.composePath() } }
    val fillPaths = remember(paths) { paths.fills.mapNotNull { it.composePath() } }
    // The semantics block sets a content description only when one is passed. With null, the node
    // carries no description and the icon is not announced.
    Canvas(modifier = modifier.semantics { contentDescription?.let { this.contentDescription = it } }) {
        // Path data is authored on a 24x24 viewport.
        val scaleX = size.width / 24f
        val scaleY = size.height / 24f
        // Everything drawn inside this block, including the stroke width below, is in 24-unit
        // viewport coordinates. The transform maps them to canvas pixels.
        withTransform({
            // The pivot at the origin keeps the point (0,0) fixed, so viewport point (24,24) lands
            // exactly on the bottom-right corner. The default center pivot would shift the scaled
            // icon off the canvas.
            scale(scaleX, scaleY, pivot = Offset.Zero)
        }) {
            // Fills are drawn before strokes, so outlines such as the bow strokes of the filled
            // TabWelfare icon sit on top of the filled shapes.
            fillPaths.forEach { path ->
                drawPath(path = path, color = tint)
            }
            // The width of 2 is in viewport units and is scaled with the icon: on a 48-pixel-wide
            // canvas it becomes 4 pixels horizontally. With unequal scales, vertical and
            // horizontal strokes get different thicknesses. Round caps and joins give open
            // segments such as "M16 16L20.5 20.5" rounded ends.
            val stroke = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            strokePaths.forEach { path ->
                drawPath(path = path, color = tint, style = stroke)
            }
        }
    }
}

/**
 * Parses SVG path data into a platform android.graphics.Path and wraps it as a Compose Path. A
 * null result from the parser becomes null here, which the callers filter out.
 */
private fun String.composePath(): Path? = PathParser.createPathFromPathData(this)?.asComposePath()

/**
 * Used as an expression with no else branch, so the when must cover every PtlsFinalIcon value. A
 * new value does not compile until it gets a branch here. A single positional list fills strokes;
 * a second positional list fills fills.
 */
private fun iconPaths(icon: PtlsFinalIcon, filled: Boolean): IconPaths = when (icon) {
    // Circles in this table are written as two half-circle arcs, because an SVG arc whose end
    // point equals its start point draws nothing. Here the second string goes from x 14.2 to 9.8
    // and back, a circle of radius 2.2 centered at (12, 9.9).
    PtlsFinalIcon.Pin -> IconPaths(
        listOf(
            "M12 20.8S5.4 15 5.4 10.1A6.6 6.6 0 0 1 18.6 10.1C18.6 15 12 20.8 12 20.8Z",
            "M14.2 9.9A2.2 2.2 0 1 1 9.8 9.9A2.2 2.2 0 1 1 14.2 9.9Z",
        ),
    )
    PtlsFinalIcon.Search -> IconPaths(
        listOf(
            "M17.5 11A6.5 6.5 0 1 1 4.5 11A6.5 6.5 0 1 1 17.5 11Z",
            "M16 16L20.5 20.5",
        ),
    )
    PtlsFinalIcon.Crown -> IconPaths(
        listOf(
            "M4.6 16.2L3.6 8.6L8.2 11.6L12 5.7L15.8 11.6L20.4 8.6L19.4 16.2H4.6Z",
            "M5.4 19.6H18.6",
        ),
    )
    // Map and TabHome share one branch, so changing these paths changes both icons.
    PtlsFinalIcon.Map,
    PtlsFinalIcon.TabHome,
    -> if (filled) {
        // The filled variant is a single fill path made of three subpaths, each started by its own
        // M and closed by Z. All of them are filled together in one drawPath call.
        IconPaths(
            fills = listOf(
                "M9 2.6L2.7 5.4V20.8L9 18L15 20.5L21.3 17.6V2.8L15 5.7L9 2.6ZM8.2 4.9V16.5L4.3 18.2V6L8.2 4.9ZM15.8 6.8L19.7 5.1V16.4L15.8 18.2V6.8Z",
            ),
        )
    } else {
        // The outline variant draws the closed border plus two separate vertical lines, at x 9 and
        // x 15, as strokes.
        IconPaths(listOf("M9 3.8L4 5.9V20.2L9 18.1L15 20.2L20 18.1V3.8L15 5.9L9 3.8Z", "M9 3.8V18.1", "M15 5.9V20.2"))
    }
    PtlsFinalIcon.Plan -> IconPaths(
        listOf(
            "M7 5H17A3 3 0 0 1 20 8V18A3 3 0 0 1 17 21H7A3 3 0 0 1 4 18V8A3 3 0 0 1 7 5Z",
            "M8 3V7",
            "M16 3V7",
            "M4 10H20",
            "M9 15L11 17L15 13",
        ),
    )
    PtlsFinalIcon.Hotel -> IconPaths(
        listOf(
            "M6.15 11.9H17.85A2.25 2.25 0 0 1 20.1 14.15A2.25 2.25 0 0 1 17.85 16.4H6.15A2.25 2.25 0 0 1 3.9 14.15A2.25 2.25 0 0 1 6.15 11.9Z",
            "M6.1 11.9V7.8",
            "M6.1 16.4V18.1",
            "M17.9 16.4V18.1",
            "M9.3 11.9V10.9A1.7 1.7 0 0 1 12.7 10.9V11.9",
        ),
    )
    PtlsFinalIcon.Report -> IconPaths(listOf("M5.5 21V4.5", "M5.5 5L18 8.8L5.5 12.9Z"))
    PtlsFinalIcon.Horn -> IconPaths(listOf("M4 10V14H7L13 18V6L7 10H4Z", "M17 9A5 5 0 0 1 17 15"))
    PtlsFinalIcon.Voice -> IconPaths(listOf("M11 5L6 9H3V15H6L11 19V5Z", "M16 8.5A5 5 0 0 1 16 15.5", "M19 6A9 9 0 0 1 19 18"))
    PtlsFinalIcon.Navigation -> IconPaths(listOf("M12 4.2L18 19.4L12 16L6 19.4L12 4.2Z"))
    PtlsFinalIcon.Spring -> IconPaths(listOf("M12 21V9", "M12 9C12 5 9 3.5 6 4C6.5 7 8.5 9 12 9Z", "M12 13C12 9 15 7.5 18 8C17.5 11 15.5 13 12 13Z"))
    PtlsFinalIcon.Summer -> IconPaths(
        listOf(
            "M16.2 12A4.2 4.2 0 1 1 7.8 12A4.2 4.2 0 1 1 16.2 12Z",
            "M12 3.5V5.5",
            "M12 18.5V20.5",
            "M3.5 12H5.5",
            "M18.5 12H20.5",
            "M6 6L7.4 7.4",
            "M16.6 16.6L18 18",
            "M18 6L16.6 7.4",
            "M7.4 16.6L6 18",
        ),
    )
    PtlsFinalIcon.Autumn -> IconPaths(listOf("M12 21C7 19 4.5 15 5.5 10C10 9.5 13 7 12 3C16 5 19.5 9 18.5 14C14 14.5 13 17 12 21Z"))
    PtlsFinalIcon.Winter -> IconPaths(listOf("M12 3V21", "M4.2 7.5L19.8 16.5", "M19.8 7.5L4.2 16.5", "M9.5 4.5L12 7L14.5 4.5", "M9.5 19.5L12 17L14.5 19.5"))
    // When filled, the pole stays a stroke and the closed triangle moves into fills. The outline
    // version strokes both, with the same strings as Flag.
    PtlsFinalIcon.TabActivity -> if (filled) {
        // The second positional argument here is the fills list, so "M5.5 4L18.5 8.2L5.5 12.6Z" is
        // painted solid while "M5.5 21V3.5" stays a 2-unit line.
        IconPaths(listOf("M5.5 21V3.5"), listOf("M5.5 4L18.5 8.2L5.5 12.6Z"))
    } else {
        IconPaths(listOf("M5.5 21V3.5", "M5.5 4L18.5 8.2L5.5 12.6Z"))
    }
    // The filled variant splits the shape into three solid rectangles, with the gap between x 10.8
    // and 13.2 left unpainted, and keeps the two bow curves as strokes. The outline version draws
    // a rounded box, a body and a center line instead.
    PtlsFinalIcon.TabWelfare -> if (filled) {
        IconPaths(
            strokes = listOf(
                "M12 7.8C9.7 3.5 4.6 4.7 5.8 7.8",
                "M12 7.8C14.3 3.5 19.4 4.7 18.2 7.8",
            ),
            fills = listOf(
                "M3.5 7.8H20.5V12H3.5Z",
                "M5.5 13.5V19.3A1.7 1.7 0 0 0 7.2 21H10.8V13.5H5.5Z",
                "M13.2 13.5V21H16.8A1.7 1.7 0 0 0 18.5 19.3V13.5H13.2Z",
            ),
        )
    } else {
        IconPaths(
            listOf(
                "M4.7 7.8H19.3A1.2 1.2 0 0 1 20.5 9V10.8A1.2 1.2 0 0 1 19.3 12H4.7A1.2 1.2 0 0 1 3.5 10.8V9A1.2 1.2 0 0 1 4.7 7.8Z",
                "M5.5 12V19.3A1.7 1.7 0 0 0 7.2 21H16.8A1.7 1.7 0 0 0 18.5 19.3V12",
                "M12 7.8V21",
                "M12 7.8C9.7 3.5 4.6 4.7 5.8 7.8",
                "M12 7.8C14.3 3.5 19.4 4.7 18.2 7.8",
            ),
        )
    }
    // The filled variant uses larger solid shapes, a head of radius 4.7 and a closed body. The
    // outline variant strokes a smaller head of radius 3.6 and an open body curve.
    PtlsFinalIcon.TabProfile -> if (filled) {
        IconPaths(
            fills = listOf(
                "M16.7 8A4.7 4.7 0 1 1 7.3 8A4.7 4.7 0 1 1 16.7 8Z",
                "M12 14C16.4 14 19.8 16.5 20.4 20.6C20.5 21.1 20.1 21.5 19.6 21.5H4.4C3.9 21.5 3.5 21.1 3.6 20.6C4.2 16.5 7.6 14 12 14Z",
            ),
        )
    } else {
        IconPaths(listOf("M15.6 8.2A3.6 3.6 0 1 1 8.4 8.2A3.6 3.6 0 1 1 15.6 8.2Z", "M5 20.2C5.8 16.5 8.6 14.4 12 14.4C15.4 14.4 18.2 16.5 19 20.2"))
    }
    PtlsFinalIcon.Close -> IconPaths(listOf("M6 6L18 18", "M18 6L6 18"))
    // Lowercase commands such as l, c and a are relative to the current point, so "M3 3l18 18"
    // ends at (21,21). The second string holds two subpaths, each starting with M, drawn as one
    // stroke path.
    PtlsFinalIcon.EyeOff -> IconPaths(listOf("M3 3l18 18", "M10.6 6.2A9.7 9.7 0 0 1 12 6c5 0 9 6 9 6a15 15 0 0 1-2.4 2.9M6.5 8.4C4.4 9.8 3 12 3 12s4 6 9 6a8.6 8.6 0 0 0 3.5-.7"))
    // Named arguments set both lists explicitly. The arcs and slash are stroked, and the small
    // circle of radius 1.2 centered at (12,19) is filled.
    PtlsFinalIcon.WifiOff -> IconPaths(
        strokes = listOf("M5 12.5a10 10 0 0 1 8.6-2.8", "M17.5 11a10 10 0 0 1 1.5 1.5", "M8.4 15.9a5.2 5.2 0 0 1 4.9-1.3", "M4 4.5l16 15"),
        fills = listOf("M10.8 19A1.2 1.2 0 1 0 13.2 19A1.2 1.2 0 1 0 10.8 19Z"),
    )
    // Mixed-case data such as "M12 3v12" ends at (12,15), since lowercase v adds 12 to the current
    // y.
    PtlsFinalIcon.Download -> IconPaths(listOf("M12 3v12", "M7 10L12 15L17 10", "M4 19h16"))
    PtlsFinalIcon.Compass -> IconPaths(listOf("M3.5 12A8.5 8.5 0 1 1 20.5 12A8.5 8.5 0 1 1 3.5 12Z", "M15.2 8.8L13.4 13.4L8.8 15.2L10.6 10.6L15.2 8.8Z"))
    PtlsFinalIcon.Mountain -> IconPaths(listOf("M3.5 18.5L9.5 8l3.4 5.6L15 11l5.5 7.5H3.5Z"))
    // Relative curves with spaced negative numbers, such as "c2 -4.5", parse the same as "c2-4.5".
    // The minus sign starts a new number either way.
    PtlsFinalIcon.Grassland -> IconPaths(listOf("M4 20c2 -4.5 2.5 -9 2 -13c3 2.5 4.5 6 4.5 9", "M20 20c-2 -4.5 -2.5 -9 -2 -13c-3 2.5 -4.5 6 -4.5 9", "M12 20V7"))
    PtlsFinalIcon.Lake -> IconPaths(listOf("M3.5 15.5c1.4 0 1.4 1.4 2.8 1.4s1.4 -1.4 2.8 -1.4s1.4 1.4 2.9 1.4s1.4 -1.4 2.8 -1.4s1.4 1.4 2.8 1.4s1.4 -1.4 2.9 -1.4", "M5 11L9.5 4.5L14 11", "M13 8.6L15.5 5.5L19.5 11"))
    PtlsFinalIcon.Desert -> IconPaths(listOf("M14.4 7A2.6 2.6 0 1 1 19.6 7A2.6 2.6 0 1 1 14.4 7Z", "M2.5 19c2.5 -5 5.5 -7.5 9 -7.5c3 0 5.5 1.5 10 1.9", "M2.5 19h19"))
    PtlsFinalIcon.MapNavigate -> IconPaths(listOf("M12 3.5L18.5 20L12 16.2L5.5 20L12 3.5Z"))
    // The crosshair ring and ticks are strokes, and the center circle of radius 1.4 is passed
    // positionally as fills.
    PtlsFinalIcon.MapLocate -> IconPaths(listOf("M6 12A6 6 0 1 1 18 12A6 6 0 1 1 6 12Z", "M12 2.5V5", "M12 19V21.5", "M2.5 12H5", "M19 12H21.5"), listOf("M10.6 12A1.4 1.4 0 1 1 13.4 12A1.4 1.4 0 1 1 10.6 12Z"))
    PtlsFinalIcon.BizCoupon -> IconPaths(listOf("M3.5 7A1.5 1.5 0 0 1 5 5.5H19A1.5 1.5 0 0 1 20.5 7V10.2A1.8 1.8 0 0 0 20.5 13.8V17A1.5 1.5 0 0 1 19 18.5H5A1.5 1.5 0 0 1 3.5 17V13.8A1.8 1.8 0 0 0 3.5 10.2V7Z", "M14.5 5.5V18.5"))
    PtlsFinalIcon.MapRouteGen -> IconPaths(listOf("M20 8.5A8.5 8.5 0 0 0 5.3 6.1", "M4.2 2.4V6.6H8.4", "M4 15.5A8.5 8.5 0 0 0 18.7 17.9", "M19.8 21.6V17.4H15.6"))
    PtlsFinalIcon.Undo -> IconPaths(listOf("M8 8H15.5A4.5 4.5 0 0 1 15.5 17H9", "M10.5 4.5L6.5 8L10.5 11.5"))
    PtlsFinalIcon.Clock -> IconPaths(listOf("M3.6 12A8.4 8.4 0 1 1 20.4 12A8.4 8.4 0 1 1 3.6 12Z", "M12 7.4V12L15.1 13.9"))
    PtlsFinalIcon.Help -> IconPaths(listOf("M3 12A9 9 0 1 1 21 12A9 9 0 1 1 3 12Z", "M9.2 9.3a2.9 2.9 0 0 1 5.6 1c0 1.9 -2.8 2.5 -2.8 2.5"), listOf("M11 16.6A1 1 0 1 1 13 16.6A1 1 0 1 1 11 16.6Z"))
    PtlsFinalIcon.Chevron -> IconPaths(listOf("M9.5 5L16.5 12L9.5 19"))
    PtlsFinalIcon.Camera -> IconPaths(listOf("M4 8.5A1.5 1.5 0 0 1 5.5 7H8.1L9.6 4.8H14.4L15.9 7H18.5A1.5 1.5 0 0 1 20 8.5V17.5A1.5 1.5 0 0 1 18.5 19H5.5A1.5 1.5 0 0 1 4 17.5V8.5Z", "M8.8 12.8A3.2 3.2 0 1 1 15.2 12.8A3.2 3.2 0 1 1 8.8 12.8Z"))
    PtlsFinalIcon.Person -> IconPaths(listOf("M8.2 8A3.8 3.8 0 1 1 15.8 8A3.8 3.8 0 1 1 8.2 8Z", "M4.8 20.2c.7 -4 3.6 -6.2 7.2 -6.2s6.5 2.2 7.2 6.2"))
    PtlsFinalIcon.Mobile -> IconPaths(listOf("M9.2 3.5H14.8A2.2 2.2 0 0 1 17 5.7V18.5A2.2 2.2 0 0 1 14.8 20.5H9.2A2.2 2.2 0 0 1 7 18.3V5.7A2.2 2.2 0 0 1 9.2 3.5Z", "M11 17.8H13"))
    PtlsFinalIcon.Lock -> IconPaths(listOf("M7.5 10.5H16.5A2 2 0 0 1 18.5 12.5V18A2 2 0 0 1 16.5 20H7.5A2 2 0 0 1 5.5 18V12.5A2 2 0 0 1 7.5 10.5Z", "M8.5 10.5V8A3.5 3.5 0 0 1 15.5 8V10.5"))
    PtlsFinalIcon.Document -> IconPaths(listOf("M13.5 3.5H7A1.5 1.5 0 0 0 5.5 5V19A1.5 1.5 0 0 0 7 20.5H17A1.5 1.5 0 0 0 18.5 19V8.5L13.5 3.5Z", "M13.5 3.5V8.5H18.5", "M9 12.5H15", "M9 16H15"))
    PtlsFinalIcon.Plus -> IconPaths(listOf("M12 5.5V18.5", "M5.5 12H18.5"))
    PtlsFinalIcon.Guidebook -> IconPaths(listOf("M4 5.5A2 2 0 0 1 6 4h5v14H6a2 2 0 0 0-2 1.5z", "M20 5.5A2 2 0 0 0 18 4h-5v14h5a2 2 0 0 1 2 1.5z"))
    PtlsFinalIcon.AddSquare -> IconPaths(listOf("M7 4H17A3 3 0 0 1 20 7V17A3 3 0 0 1 17 20H7A3 3 0 0 1 4 17V7A3 3 0 0 1 7 4Z", "M12 9V15", "M9 12H15"))
    PtlsFinalIcon.Hot -> IconPaths(listOf("M12 21c-3.9 0-6.5-2.5-6.5-6 0-2.6 1.6-4.4 3-6 1.2-1.4 2.3-2.7 2.5-4.7 2.6 1.4 4 3.6 4 5.7 0 .9-.2 1.7-.6 2.4 1-.3 1.8-1 2.3-2 .9 1.3 1.8 2.9 1.8 4.6 0 3.5-2.6 6-6.5 6z"))
    // These stroke strings are the same as AnnotTrash, and editing one entry does not change the
    // other.
    PtlsFinalIcon.Trash -> IconPaths(listOf("M4.5 6.8h15", "M9 6.8V5.2A1.2 1.2 0 0 1 10.2 4h3.6A1.2 1.2 0 0 1 15 5.2v1.6", "M6.3 6.8l.9 12.2a1.5 1.5 0 0 0 1.5 1.4h6.6a1.5 1.5 0 0 0 1.5-1.4l.9-12.2"))
    PtlsFinalIcon.Route -> IconPaths(listOf("M8.3 18.5A2.3 2.3 0 1 1 3.7 18.5A2.3 2.3 0 1 1 8.3 18.5Z", "M20.3 5.5A2.3 2.3 0 1 1 15.7 5.5A2.3 2.3 0 1 1 20.3 5.5Z", "M8.3 18.5h7.2a3.5 3.5 0 0 0 0-7H9a3 3 0 0 1 0-6h6.7"))
    PtlsFinalIcon.SearchEmpty -> IconPaths(listOf("M17.1 10.8A6.3 6.3 0 1 1 4.5 10.8A6.3 6.3 0 1 1 17.1 10.8Z", "M15.5 15.5L20 20", "M8.3 10.8h5"))
    PtlsFinalIcon.ValueGroupChat -> IconPaths(listOf("M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v8a2.5 2.5 0 0 1-2.5 2.5h-7.5L7 21v-3.5H5A2.5 2.5 0 0 1 2.5 15V7A2.5 2.5 0 0 1 5 4.5z"))
    // Only fills are given, so the 2-unit stroke never applies. Each dot is drawn with two
    // relative arcs: from x 6.75, "a1.45 1.45 0 1 1 2.9 0" reaches 9.65 and "-2.9 0" returns,
    // giving a circle centered at (8.2, 5.5).
    PtlsFinalIcon.ActDrag -> IconPaths(
        fills = listOf(
            "M6.75 5.5a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
            "M14.35 5.5a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
            "M6.75 12a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
            "M14.35 12a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
            "M6.75 18.5a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
            "M14.35 18.5a1.45 1.45 0 1 1 2.9 0a1.45 1.45 0 1 1 -2.9 0z",
        ),
    )
    PtlsFinalIcon.ToastCheck -> IconPaths(listOf("M5 12.5L10 17.5L19 7"))
    // In "M12 4 21 19.5", the extra coordinate pair after M is read as an implicit line-to, per
    // SVG path syntax. The dot below is a filled circle of radius 0.4.
    PtlsFinalIcon.ToastAlert -> IconPaths(listOf("M12 4 21 19.5H3L12 4z", "M12 10.2v3.8"), listOf("M12 16.4a.4 .4 0 1 1 0 .8a.4 .4 0 1 1 0-.8z"))
    PtlsFinalIcon.ToastX -> IconPaths(listOf("M7 7l10 10", "M17 7 7 17"))
    PtlsFinalIcon.AnnotPen -> IconPaths(listOf("M4 20l1.2-4.4L16.7 4.1a2.05 2.05 0 0 1 2.9 2.9L8.1 18.5 4 20z", "M14.6 6.2l2.9 2.9"))
    PtlsFinalIcon.AnnotMarker -> IconPaths(listOf("M9 15 4.5 19.5", "M14.5 4.5 19.5 9.5 9 20H4v-5L14.5 4.5z"))
    PtlsFinalIcon.AnnotEraser -> IconPaths(listOf("M7.5 20.5 3.4 16.4a1.8 1.8 0 0 1 0-2.6l9.6-9.6a1.8 1.8 0 0 1 2.6 0l4.9 4.9a1.8 1.8 0 0 1 0 2.6l-8.8 8.8H7.5z", "M20.5 20.5h-9"))
    PtlsFinalIcon.AnnotUndo -> IconPaths(listOf("M8.5 5.5L3.5 10.5L8.5 15.5", "M3.5 10.5H15a5 5 0 0 1 0 10h-4"))
    PtlsFinalIcon.AnnotTrash -> IconPaths(listOf("M4.5 6.8h15", "M9 6.8V5.2A1.2 1.2 0 0 1 10.2 4h3.6A1.2 1.2 0 0 1 15 5.2v1.6", "M6.3 6.8l.9 12.2a1.5 1.5 0 0 0 1.5 1.4h6.6a1.5 1.5 0 0 0 1.5-1.4l.9-12.2"))
    PtlsFinalIcon.AnnotCloud -> IconPaths(listOf("M7.5 18.5h10a4 4 0 0 0 1.5-7.7 6 6 0 0 0-11.6 1A4.5 4.5 0 0 0 7.5 18.5z", "M9.5 14L11.5 16L15 12.5"))
    PtlsFinalIcon.CommentEmptyPencil -> IconPaths(listOf("M4 20h4L19 9l-4-4L4 16v4z", "M13.5 6.5l4 4"))
    PtlsFinalIcon.ValueCycle -> IconPaths(listOf("M20 12a8 8 0 1 1-2.3-5.6", "M20 3.5V7.5H16"))
    PtlsFinalIcon.Refresh -> IconPaths(listOf("M20 11a8 8 0 1 0-2.3 5.6", "M20 5V11H14"))
    PtlsFinalIcon.People -> IconPaths(listOf("M12 8A3 3 0 1 1 6 8A3 3 0 1 1 12 8Z", "M3 20c0-3 2.7-4.8 6-4.8", "M19.2 9A2.2 2.2 0 1 1 14.8 9A2.2 2.2 0 1 1 19.2 9Z", "M14 20c0-2.4 1.6-3.6 3.6-3.6"))
    PtlsFinalIcon.Car -> IconPaths(listOf("M4 12l1.4-4.2A2 2 0 0 1 7.3 6.4h9.4a2 2 0 0 1 1.9 1.4L20 12v5.5H4z", "M8.9 17.5A1.4 1.4 0 1 1 6.1 17.5A1.4 1.4 0 1 1 8.9 17.5Z", "M17.9 17.5A1.4 1.4 0 1 1 15.1 17.5A1.4 1.4 0 1 1 17.9 17.5Z"))
    PtlsFinalIcon.Check -> IconPaths(listOf("M4 12L10 18L20 6"))
    PtlsFinalIcon.ZoomIn -> IconPaths(listOf("M17.1 10.8A6.3 6.3 0 1 1 4.5 10.8A6.3 6.3 0 1 1 17.1 10.8Z", "M15.5 15.5L20 20", "M8.3 10.8h5", "M10.8 8.3v5"))
    PtlsFinalIcon.Back -> IconPaths(listOf("M14.5 5L7.5 12L14.5 19"))
    PtlsFinalIcon.PlusCircle -> IconPaths(listOf("M20.4 12A8.4 8.4 0 1 1 3.6 12A8.4 8.4 0 1 1 20.4 12Z", "M12 8.4v7.2", "M8.4 12h7.2"))
    PtlsFinalIcon.Hd -> IconPaths(listOf("M5.5 6H18.5A2 2 0 0 1 20.5 8V16A2 2 0 0 1 18.5 18H5.5A2 2 0 0 1 3.5 16V8A2 2 0 0 1 5.5 6Z", "M8 9v6", "M8 12h3", "M11 9v6", "M14 9h2.5a1.5 1.5 0 0 1 1.5 1.5v3a1.5 1.5 0 0 1-1.5 1.5H14z"))
    PtlsFinalIcon.Headset -> IconPaths(listOf("M4 13v-1a8 8 0 0 1 16 0v1", "M4.5 13H5.5A1.5 1.5 0 0 1 7 14.5V17.5A1.5 1.5 0 0 1 5.5 19H4.5A1.5 1.5 0 0 1 3 17.5V14.5A1.5 1.5 0 0 1 4.5 13Z", "M18.5 13H19.5A1.5 1.5 0 0 1 21 14.5V17.5A1.5 1.5 0 0 1 19.5 19H18.5A1.5 1.5 0 0 1 17 17.5V14.5A1.5 1.5 0 0 1 18.5 13Z", "M20 19a3 3 0 0 1-3 3h-3"))
    PtlsFinalIcon.Gift -> IconPaths(listOf("M4 8H20A1 1 0 0 1 21 9V11A1 1 0 0 1 20 12H4A1 1 0 0 1 3 11V9A1 1 0 0 1 4 8Z", "M5 12v8a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-8", "M12 8V21", "M12 8c-2.2-4.2-7.4-3-6.2 0", "M12 8c2.2-4.2 7.4-3 6.2 0"))
    // These are the same strings as the outline TabActivity branch.
    PtlsFinalIcon.Flag -> IconPaths(listOf("M5.5 21V3.5", "M5.5 4L18.5 8.2L5.5 12.6Z"))
    PtlsFinalIcon.Chat -> IconPaths(listOf("M20 11.5a7.5 7.5 0 0 1-10.9 6.7L4 19l1-4.2A7.5 7.5 0 1 1 20 11.5z"))
    PtlsFinalIcon.Book -> IconPaths(listOf("M4.5 19.2V5.8A1.8 1.8 0 0 1 6.3 4H19.5v13.4H6.3a1.8 1.8 0 0 0-1.8 1.8z", "M4.5 19.2A1.8 1.8 0 0 0 6.3 21H19.5v-3.6"))
    PtlsFinalIcon.Shield -> IconPaths(listOf("M12 3 5 6v5c0 4.4 3 8 7 10 4-2 7-5.6 7-10V6l-7-3z", "M9 12l2 2 4-4"))
    PtlsFinalIcon.Phone -> IconPaths(listOf("M6.5 3.5h3l1.5 4-2 1.5a12 12 0 0 0 6 6l1.5-2 4 1.5v3a2 2 0 0 1-2 2A16.5 16.5 0 0 1 4.5 5.5a2 2 0 0 1 2-2z"))
    // A single stroke string with two subpaths draws both outlines. The two filled circles of
    // radius 0.6 are drawn first, underneath the strokes.
    PtlsFinalIcon.Wechat -> IconPaths(
        strokes = listOf("M9 4.5C5.4 4.5 2.5 7 2.5 10c0 1.7 1 3.2 2.5 4.2L4.5 16.5l2.6-1.3c.6.15 1.2.2 1.9.2M15 8c3.6 0 6.5 2.4 6.5 5.4 0 1.7-1 3.2-2.6 4.2l.5 2-2.3-1.1c-.7.2-1.4.3-2.1.3-3.6 0-6.5-2.4-6.5-5.4S11.4 8 15 8z"),
        fills = listOf(
            "M12.4 13.2A.6 .6 0 1 1 13.6 13.2A.6 .6 0 1 1 12.4 13.2Z",
            "M16.4 13.2A.6 .6 0 1 1 17.6 13.2A.6 .6 0 1 1 16.4 13.2Z",
        ),
    )
    PtlsFinalIcon.CloudOff -> IconPaths(listOf("M7.5 18.5h10a4 4 0 0 0 1.5-7.7 6 6 0 0 0-9.5-3.6", "M6.2 8.9A6 6 0 0 0 6 8.9a4.5 4.5 0 0 0-1 8.8", "M4 4.5l16 15"))
    // Only fills again, three circles of radius 1.3 spaced 6.5 units apart. The sweep flag 0 only
    // changes the arc direction, not the drawn dot.
    PtlsFinalIcon.MoreHoriz -> IconPaths(
        fills = listOf(
            "M4.2 12A1.3 1.3 0 1 0 6.8 12A1.3 1.3 0 1 0 4.2 12Z",
            "M10.7 12A1.3 1.3 0 1 0 13.3 12A1.3 1.3 0 1 0 10.7 12Z",
            "M17.2 12A1.3 1.3 0 1 0 19.8 12A1.3 1.3 0 1 0 17.2 12Z",
        ),
    )
    PtlsFinalIcon.Globe -> IconPaths(
        listOf(
            "M3.8 12A8.2 8.2 0 1 0 20.2 12A8.2 8.2 0 1 0 3.8 12Z",
            "M3.8 12h16.4",
            "M12 3.8c2.6 2.5 3.9 5.2 3.9 8.2s-1.3 5.7-3.9 8.2c-2.6-2.5-3.9-5.2-3.9-8.2s1.3-5.7 3.9-8.2z",
        ),
    )
    // The dot at (12,14) uses a radius of 0.4, so at 24 pixels it is under one pixel wide. It
    // relies on the fill rather than a stroke to stay visible.
    PtlsFinalIcon.MapReport -> IconPaths(listOf("M12 21c-4-3.8-6-7-6-10a6 6 0 0 1 12 0c0 3-2 6.2-6 10z", "M12 7.8v3.4"), listOf("M11.6 14A.4 .4 0 1 1 12.4 14A.4 .4 0 1 1 11.6 14Z"))
    PtlsFinalIcon.Moon -> IconPaths(listOf("M20 14.5A8.5 8.5 0 0 1 9.5 4 8.5 8.5 0 1 0 20 14.5z"))
    PtlsFinalIcon.TextSize -> IconPaths(listOf("M4 19 10 5h1.6L17.6 19", "M6.3 14h9", "M19 12v7", "M16.5 15.5h5"))
    PtlsFinalIcon.Broom -> IconPaths(listOf("M14 4l6 6", "M12.5 5.5 18.5 11.5 11 19H5v-6l7.5-7.5z", "M8 16l2.5 2.5"))
    PtlsFinalIcon.SignOut -> IconPaths(listOf("M9.5 20.5H6a1.5 1.5 0 0 1-1.5-1.5V5A1.5 1.5 0 0 1 6 3.5h3.5", "M15 7.5 19.5 12 15 16.5", "M19.5 12h-10"))
    PtlsFinalIcon.PoiOutline -> IconPaths(listOf("M12 21c-4-3.8-6-7-6-10a6 6 0 0 1 12 0c0 3-2 6.2-6 10z", "M9.9 10.6A2.1 2.1 0 1 0 14.1 10.6A2.1 2.1 0 1 0 9.9 10.6Z"))
    PtlsFinalIcon.FlagOutline -> IconPaths(listOf("M5.5 21V4.5", "M5.5 5h12.5l-2.6 3.75L18 12.5H5.5"))
    PtlsFinalIcon.Calendar -> IconPaths(listOf("M6.2 5.5H17.8A2.2 2.2 0 0 1 20 7.7V17.8A2.2 2.2 0 0 1 17.8 20H6.2A2.2 2.2 0 0 1 4 17.8V7.7A2.2 2.2 0 0 1 6.2 5.5Z", "M8 3.5v3.5", "M16 3.5v3.5", "M4 10.5h16"))
    PtlsFinalIcon.CarSide -> IconPaths(listOf("M3.5 16.5v-3.3l1.6-5A2 2 0 0 1 7 6.8h10a2 2 0 0 1 1.9 1.4l1.6 5v3.3", "M3.5 13.2h17", "M5.6 17.3A1.8 1.8 0 1 0 9.2 17.3A1.8 1.8 0 1 0 5.6 17.3Z", "M14.8 17.3A1.8 1.8 0 1 0 18.4 17.3A1.8 1.8 0 1 0 14.8 17.3Z"))
    PtlsFinalIcon.Mix -> IconPaths(listOf("M7.5 15.5 4 20l8.5-3 8-14-13 8.5z", "M20.7 17.5A3.2 3.2 0 1 1 14.3 17.5A3.2 3.2 0 1 1 20.7 17.5Z"))
    PtlsFinalIcon.LogIn -> IconPaths(listOf("M15 3h4a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2h-4", "M10 17 15 12 10 7", "M15 12H3"))
    PtlsFinalIcon.StInfo -> IconPaths(listOf("M20.5 12A8.5 8.5 0 1 1 3.5 12A8.5 8.5 0 1 1 20.5 12Z", "M12 11.2v5"), listOf("M12.4 8.2A0.4 0.4 0 1 1 11.6 8.2A0.4 0.4 0 1 1 12.4 8.2Z"))
    PtlsFinalIcon.Play -> IconPaths(listOf("M8 5.5 18.5 12 8 18.5 8 5.5z"))
    PtlsFinalIcon.MapAddPin -> IconPaths(listOf("M12 21c-4-3.8-6-7-6-10a6 6 0 0 1 12 0c0 3-2 6.2-6 10z", "M12 8.6v4.4", "M9.8 10.8h4.4"))
    PtlsFinalIcon.HelpLocate -> IconPaths(listOf("M17.6 12A5.6 5.6 0 1 1 6.4 12A5.6 5.6 0 1 1 17.6 12Z", "M12 3.6v2.6", "M12 17.8v2.6", "M3.6 12h2.6", "M17.8 12h2.6"))
    PtlsFinalIcon.MapLayers -> IconPaths(listOf("M12 3.8L20.5 8L12 12.2L3.5 8Z", "M4.5 12.5L12 16.2l7.5-3.7", "M4.5 16.5L12 20.2l7.5-3.7"))
    // These strings are the same as the Report branch.
    PtlsFinalIcon.MapFlagReport -> IconPaths(listOf("M5.5 21V4.5", "M5.5 5L18 8.8L5.5 12.9Z"))
    PtlsFinalIcon.HelpRouteBack -> IconPaths(listOf("M18.5 4.5v6.5a4 4 0 0 1-4 4H8.5", "M11.5 11.5 8 15 11.5 18.5"))
    // The two earpieces are closed rounded rectangles stroked, not filled, so the tint appears
    // only on their outlines.
    PtlsFinalIcon.Support -> IconPaths(listOf("M4.5 14.5v-2.7a7.5 7.5 0 0 1 15 0v2.7", "M5.2 13.3H5.4A2 2 0 0 1 7.4 15.3V17.5A2 2 0 0 1 5.4 19.5H5.2A2 2 0 0 1 3.2 17.5V15.3A2 2 0 0 1 5.2 13.3Z", "M18.6 13.3H18.8A2 2 0 0 1 20.8 15.3V17.5A2 2 0 0 1 18.8 19.5H18.6A2 2 0 0 1 16.6 17.5V15.3A2 2 0 0 1 18.6 13.3Z"))
}

/** An icon as lists of path strings, split into strokes and fills. */
private data class IconPaths(
    val strokes: List<String> = emptyList(),
    val fills: List<String> = emptyList(),
)
