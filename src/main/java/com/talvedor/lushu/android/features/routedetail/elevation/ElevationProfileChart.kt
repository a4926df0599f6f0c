/*
 * Draws a route's elevation profile in Compose and builds the text shown around it.
 * `ElevationProfileChart` splits the points into solid runs and dashed bridges once per profile
 * and hands them to the chart body. The body keeps a scrub distance that horizontal drags update,
 * and reports the point at that distance through a callback. It draws the axis, day marks,
 * bridges, smoothed runs, peak dots and scrub line on a Canvas, then overlays peak labels and a
 * reading bubble in the same pixel space. Separate helpers format the summary, peak and stats
 * rows, and map a UI state to a map card presentation.
 */
package com.talvedor.lushu.android.features.routedetail.elevation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.formatMetricDistanceMeters
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsShapes
import kotlin.math.abs
import kotlin.math.roundToInt

// 海拔图表、峰值标注、scrub 气泡、统计文案。

// 峰值名称标注开关。
const val ELEVATION_NAMED_LABELS_READY: Boolean = false

const val ELEVATION_SCRUB_READY: Boolean = true

/**
 * Wraps the chart body and an optional caption in a column. The bridged segments are recomputed
 * only when the profile instance changes, and the same result drives both the drawing and the gap
 * wording of the caption.
 */
@Composable
fun ElevationProfileChart(
    profile: RouteElevationProfile.Available,
    axisColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    showScrub: Boolean = false,
    showCaption: Boolean = true,
    captionColor: Color = PtlsColors.tertiaryText,
    dayLabels: List<Double> = emptyList(),
    chartHeight: Dp = 126.dp,
    /** scrub 点移动回调。 */
    onScrubPoint: ((RouteElevationPoint) -> Unit)? = null,
) {
    // Keyed on profile, so recomposition with the same profile reuses the split into solidRuns and
    // bridges instead of rebuilding it.
    val gapSegments = remember(profile) {
        val solid = RouteElevationGeometry.segments(profile.points)
        bridgeElevationSegments(solid, profile.summary.distanceKm)
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ElevationProfileChartBody(
            available = profile,
            lineColor = axisColor,
            backgroundColor = backgroundColor,
            // 峰值标注受 ELEVATION_NAMED_LABELS_READY 开关控制。
            showScrub = ELEVATION_NAMED_LABELS_READY && showScrub,
            segments = gapSegments,
            dayLabels = dayLabels,
            chartHeight = chartHeight,
            onScrubPoint = onScrubPoint,
        )
        // The caption mentions the gaps exactly when at least one gap was bridged.
        if (showCaption) {
            Text(
                text = elevationChartCaption(hasBridgedGaps = gapSegments.bridges.isNotEmpty()),
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
                color = captionColor,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * Owns the scrub state and converts distance and elevation into canvas pixels. The Canvas and the
 * composable overlays repeat the same mapping, so their positions line up.
 */
@Composable
private fun ElevationProfileChartBody(
    available: RouteElevationProfile.Available,
    lineColor: Color,
    backgroundColor: Color,
    showScrub: Boolean,
    segments: BridgedElevationSegments,
    dayLabels: List<Double>,
    chartHeight: Dp,
    onScrubPoint: ((RouteElevationPoint) -> Unit)?,
) {
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = PtlsColors.tertiaryText, fontSize = 11.sp)
    val density = LocalDensity.current
    // With day labels the bottom headroom is 17dp converted by density, leaving room for the
    // labels under the axis; without them it is 12 raw pixels.
    val scrubLabelHeadroomPx = if (dayLabels.isNotEmpty()) 17f * density.density else 12f
    val peakLabelHeadroomPx = PeakLabelHeadroom.value * density.density
    val summary = available.summary
    // A flat profile or a zero distance would divide by zero in every mapping, so the span falls
    // back to 1.0. For example, min = max = 300 m gives span 1, and every point maps to ratio 0 on
    // the plot bottom.
    val elevationSpan = (summary.maxElevationM - summary.minElevationM).takeIf { it > 0.0 } ?: 1.0
    val distanceSpan = summary.distanceKm.takeIf { it > 0.0 } ?: 1.0
    val minElevation = summary.minElevationM
    // interpolateElevationAt relies on ascending distance for its first/last clamps and its
    // pairwise scan, so the points are sorted once per profile.
    val orderedPoints = remember(available) { available.points.sortedBy { it.distanceKm } }
    // Keyed on available, so a new profile resets the scrub to its default position rather than
    // keeping the old distance.
    var scrubDistanceKm by remember(available) { mutableStateOf(defaultScrubDistanceKm(available)) }
    // Lets the effect below call the latest callback without restarting when the caller passes a
    // new lambda.
    val currentOnScrubPoint = rememberUpdatedState(onScrubPoint)
    // 初始位置及 scrub 点每次移动都回调当前位置的点。
    LaunchedEffect(available, scrubDistanceKm) {
        // Runs on first composition and after each change of scrubDistanceKm. A drag that sets the
        // same Double does not relaunch it.
        currentOnScrubPoint.value?.invoke(elevationMapPointAt(orderedPoints, scrubDistanceKm))
    }
    // With fewer than two points there is no gesture, no scrub line, no bubble, and readingText
    // stays null.
    val canScrub = orderedPoints.size >= 2
    // Peaks appear only when the caller's showScrub, already ANDed with the named-labels flag, is
    // on and scrubbing is possible.
    val peaks = remember(available, showScrub, canScrub) {
        if (showScrub && canScrub) elevationPeakMarks(available) else emptyList()
    }
    // Inside a bridged gap the bubble shows a missing-data message instead of an interpolated
    // reading.
    val isGap = isDistanceInElevationGap(scrubDistanceKm, segments.bridges)
    val readingText = when {
        !canScrub -> null
        isGap -> "这段缺少轨迹数据"
        else -> scrubReadingText(
            distanceKm = scrubDistanceKm,
            elevationM = interpolateElevationAt(orderedPoints, scrubDistanceKm),
        )
    }
    // Drag x is turned into a fraction of the width and then into a distance. For example, on a
    // 300px width, x = 150 on a 42 km route gives 21 km. Dragging past either edge clamps to 0 or
    // the full distance. The modifier sits after padding, so size.width equals the Canvas width.
    val scrubGesture = if (canScrub) {
        Modifier.pointerInput(available) {
            detectHorizontalDragGestures(
                onDragStart = { offset ->
                    scrubDistanceKm = (offset.x / size.width).coerceIn(0f, 1f).toDouble() * distanceSpan
                },
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    scrubDistanceKm = (change.position.x / size.width).coerceIn(0f, 1f).toDouble() * distanceSpan
                },
            )
        }
    } else {
        Modifier
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(chartHeight)
            .background(backgroundColor, PtlsShapes.medium)
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .then(scrubGesture),
    ) {
        // Taken from the padded box constraints, these match the Canvas size, so the overlay
        // labels can reuse the canvas mapping.
        val maxWidthPx = constraints.maxWidth.toFloat()
        val maxHeightPx = constraints.maxHeight.toFloat()
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Extra top headroom is reserved only when peak labels will be drawn above the dots;
            // otherwise 8px.
            val topPadding = if (peaks.isNotEmpty()) peakLabelHeadroomPx else 8f
            val bottomPadding = scrubLabelHeadroomPx
            // Elevation maps into the band from topPadding to topPadding + plotHeight, and the
            // axis sits at its bottom.
            val plotHeight = size.height - bottomPadding - topPadding
            drawLine(
                color = lineColor,
                start = Offset(0f, size.height - bottomPadding),
                end = Offset(size.width, size.height - bottomPadding),
                strokeWidth = 1f,
            )
            if (dayLabels.isNotEmpty()) {
                // The helper receives the minimum label gap. A mark with an empty label still
                // draws its vertical line but no text.
                elevationDayMarks(
                    dayStartsKm = dayLabels,
                    totalDistanceKm = distanceSpan,
                    left = 0f,
                    right = size.width,
                    minLabelGap = 24.dp.toPx(),
                ).forEach { dayMark ->
                    drawLine(
                        color = lineColor,
                        start = Offset(dayMark.x, topPadding),
                        end = Offset(dayMark.x, size.height - bottomPadding),
                        strokeWidth = 1.dp.toPx(),
                    )
                    if (dayMark.label.isNotEmpty()) {
                        val result = measurer.measure(dayMark.label, labelStyle)
                        // Centers the label horizontally on the mark and places it 2dp below the
                        // axis line.
                        drawText(
                            textLayoutResult = result,
                            topLeft = Offset(
                                x = dayMark.x - result.size.width / 2f,
                                y = size.height - bottomPadding + 2.dp.toPx(),
                            ),
                        )
                    }
                }
            }

            // 补点区间用浅色虚线连接两侧实线段。
            segments.bridges.forEach { bridge ->
                drawLine(
                    color = PtlsColors.success.copy(alpha = 0.55f),
                    start = pointOffset(bridge.from.distanceKm, bridge.from.elevationM, minElevation, distanceSpan, elevationSpan, topPadding, plotHeight),
                    end = pointOffset(bridge.to.distanceKm, bridge.to.elevationM, minElevation, distanceSpan, elevationSpan, topPadding, plotHeight),
                    strokeWidth = 1.6.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                )
            }

            // Each solid run gets its own path, so the solid stroke never spans a gap; those
            // stretches show only the dashed bridge drawn above. The gradient runs left to right
            // across the canvas.
            segments.solidRuns.forEach { run ->
                val offsets = run.map { point ->
                    pointOffset(point.distanceKm, point.elevationM, minElevation, distanceSpan, elevationSpan, topPadding, plotHeight)
                }
                drawPath(
                    path = smoothedElevationPath(offsets),
                    brush = Brush.horizontalGradient(
                        colors = listOf(PtlsColors.success, PtlsColors.brandGreen),
                    ),
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }

            // Uses the same mapping as pointOffset, so each dot lands on the curve at the label's
            // distance and elevation.
            peaks.forEach { peak ->
                val x = (peak.distanceKm / distanceSpan * size.width)
                    .toFloat()
                    .coerceIn(0f, size.width)
                val y = topPadding +
                    plotHeight -
                    ((peak.elevationM - minElevation) / elevationSpan).toFloat().coerceIn(0f, 1f) * plotHeight
                drawCircle(
                    color = PeakInk,
                    radius = 2.6.dp.toPx(),
                    center = Offset(x, y),
                )
            }

            // The scrub y comes from interpolation over all ordered points. Inside a gap it
            // therefore sits on the straight line between the neighbouring points.
            if (canScrub) {
                val scrubX = (scrubDistanceKm / distanceSpan * size.width)
                    .toFloat()
                    .coerceIn(0f, size.width)
                val scrubY = topPadding +
                    plotHeight -
                    ((interpolateElevationAt(orderedPoints, scrubDistanceKm) - minElevation) / elevationSpan)
                        .toFloat()
                        .coerceIn(0f, 1f) * plotHeight
                drawLine(
                    color = ScrubAccentColor,
                    start = Offset(scrubX, topPadding),
                    end = Offset(scrubX, size.height - bottomPadding),
                    strokeWidth = 1.4.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())),
                )
                // A white disc under a ring of the same radius keeps the marker readable over the
                // curve.
                drawCircle(
                    color = Color.White,
                    radius = 4.dp.toPx(),
                    center = Offset(scrubX, scrubY),
                )
                drawCircle(
                    color = ScrubAccentColor,
                    radius = 4.dp.toPx(),
                    center = Offset(scrubX, scrubY),
                    style = Stroke(width = 2.4.dp.toPx()),
                )
            }
        }
        // Rebuilds the canvas mapping in overlay space. Peaks are non-empty here, so the canvas
        // top padding was peakLabelHeadroomPx, and the plot bottom is the same. The label bottom
        // is lifted 5dp above the dot.
        peaks.forEach { peak ->
            val x = (peak.distanceKm / distanceSpan * maxWidthPx).toFloat().coerceIn(0f, maxWidthPx)
            val plotBottom = maxHeightPx - scrubLabelHeadroomPx
            val plotHeight = plotBottom - peakLabelHeadroomPx
            val y = plotBottom -
                ((peak.elevationM - minElevation) / elevationSpan).toFloat().coerceIn(0f, 1f) * plotHeight -
                with(density) { 5.dp.toPx() }
            PeakLabel(
                text = "${peak.name} ${peak.elevationM.roundToInt()}m",
                x = x,
                y = y,
                maxWidth = maxWidthPx,
            )
        }
        // scrub 气泡画在图表内部上方。
        if (canScrub) {
            // The bubble is offset only horizontally; it stays at the top of the padded area.
            val scrubX = (scrubDistanceKm / distanceSpan * maxWidthPx).toFloat().coerceIn(0f, maxWidthPx)
            ElevationScrubBubble(
                text = readingText.orEmpty(),
                x = scrubX,
                maxWidth = maxWidthPx,
            )
        }
    }

}

/**
 * Maps a distance and elevation to canvas coordinates, with y growing downward. Example: width 400
 * and span 50 km at 25 km gives x = 200. Min 100 m and span 400 m at 300 m gives ratio 0.5, so
 * with topPadding 8 and plotHeight 100, y = 8 + 100 - 50 = 58. Clamping keeps outliers inside the
 * plot.
 */
private fun DrawScope.pointOffset(
    distanceKm: Double,
    elevationM: Double,
    minElevationM: Double,
    distanceSpan: Double,
    elevationSpan: Double,
    topPadding: Float,
    plotHeight: Float,
): Offset {
    val x = (distanceKm / distanceSpan * size.width).toFloat().coerceIn(0f, size.width)
    val y = topPadding +
        plotHeight -
        ((elevationM - minElevationM) / elevationSpan).toFloat().coerceIn(0f, 1f) * plotHeight
    return Offset(x, y)
}

/**
 * Before the first measurement bubbleWidth is 0, so the bubble's left edge sits at x.
 * onSizeChanged then updates the width, and the offset lambda re-places it centered.
 */
@Composable
private fun ElevationScrubBubble(text: String, x: Float, maxWidth: Float) {
    // 气泡以 x 为中心,水平平移保持在画布宽度内。
    var bubbleWidth by remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .onSizeChanged { bubbleWidth = it.width }
            .offset {
                // Example: x = 10, width 60, maxWidth 300 gives 10 - 30 = -20, clamped to 0.
                // coerceAtLeast(0) keeps the upper bound valid when the bubble is wider than the
                // chart, since coerceIn throws if its minimum exceeds its maximum.
                val offsetXPx = (x.roundToInt() - bubbleWidth / 2)
                    .coerceIn(0, (maxWidth.roundToInt() - bubbleWidth).coerceAtLeast(0))
                IntOffset(x = offsetXPx, y = 0)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .background(ScrubAccentColor, RoundedCornerShape(6.dp))
                .padding(horizontal = 7.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A small square rotated 45° and pulled up 3dp under the text forms the bubble's pointer.
        Box(
            modifier = Modifier
                .size(7.dp)
                .offset(y = (-3).dp)
                .rotate(45f)
                .background(ScrubAccentColor),
        )
    }
}

/**
 * The label's bottom edge sits at y, and it is centered on x but clamped inside the chart width.
 * Size is read inside the offset lambda, so a size change only re-places it.
 */
@Composable
private fun PeakLabel(text: String, x: Float, y: Float, maxWidth: Float) {
    var labelSize by remember { mutableStateOf(IntSize.Zero) }
    Text(
        text = text,
        modifier = Modifier
            .onSizeChanged { labelSize = it }
            .offset {
                val centeredX = x.roundToInt() - labelSize.width / 2
                val clampedX = centeredX.coerceIn(0, (maxWidth.roundToInt() - labelSize.width).coerceAtLeast(0))
                IntOffset(
                    x = clampedX,
                    y = y.roundToInt() - labelSize.height,
                )
            }
            .background(Color.White.copy(alpha = 0.86f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp),
        color = PeakInk,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/**
 * Keeps peak or pass labels, highest first, and greedily accepts up to max of them while skipping
 * any closer than 28% of the route to one already accepted. Example on 100 km with one at 40 km:
 * 60 km (0.20) is rejected, 70 km (0.30) is accepted. A zero distance yields no marks.
 */
fun elevationPeakMarks(profile: RouteElevationProfile.Available, max: Int = 2): List<RouteElevationLabel> {
    val totalDistance = profile.summary.distanceKm.takeIf { it > 0.0 } ?: return emptyList()
    val peaks = profile.labels
        .filter { it.kind.equals("peak", ignoreCase = true) || it.kind.equals("pass", ignoreCase = true) }
        .sortedByDescending { it.elevationM }
    val accepted = mutableListOf<RouteElevationLabel>()
    for (peak in peaks) {
        if (accepted.size >= max) break
        val tooClose = accepted.any { abs(it.distanceKm - peak.distanceKm) / totalDistance < 0.28 }
        if (!tooClose) accepted += peak
    }
    return accepted
}

/**
 * Names ordered by distance, with duplicate names kept at their first occurrence. When more than
 * max remain, the first and last are kept plus the max - 2 highest in between, still in distance
 * order. Example: 8 unique and max 6 gives first, last and 4 of the 6 inner labels.
 */
fun elevationAxisNames(profile: RouteElevationProfile.Available, max: Int = 6): List<String> {
    val ordered = profile.labels.sortedBy { it.distanceKm }
    val unique = ordered.distinctBy { it.name }
    if (unique.size <= max) return unique.map { it.name }
    val keep = mutableSetOf<RouteElevationLabel>()
    keep += unique.first()
    keep += unique.last()
    keep += unique
        .subList(1, unique.size - 1)
        .sortedByDescending { it.elevationM }
        .take(max - 2)
    return unique.filter { it in keep }.map { it.name }
}

/**
 * The distance is rounded to whole meters before formatting, and the elevation to whole meters.
 */
fun scrubReadingText(distanceKm: Double, elevationM: Double): String =
    "${formatMetricDistanceMeters((distanceKm * 1_000.0).roundToInt().toLong())}km · ${elevationM.roundToInt()}m"

/**
 * Expects points sorted by distance. Distances outside the range clamp to the end elevations.
 * Example: (10 km, 200 m) and (12 km, 300 m) at 11 km give ratio 0.5 and 250 m. Two points at the
 * same distance return the left elevation instead of dividing by zero.
 */
fun interpolateElevationAt(points: List<RouteElevationPoint>, distanceKm: Double): Double {
    if (points.isEmpty()) return 0.0
    val first = points.first()
    val last = points.last()
    if (distanceKm <= first.distanceKm) return first.elevationM
    if (distanceKm >= last.distanceKm) return last.elevationM
    for (index in 0 until points.lastIndex) {
        val left = points[index]
        val right = points[index + 1]
        if (distanceKm in left.distanceKm..right.distanceKm) {
            val span = right.distanceKm - left.distanceKm
            if (span == 0.0) return left.elevationM
            val ratio = (distanceKm - left.distanceKm) / span
            return left.elevationM + (right.elevationM - left.elevationM) * ratio
        }
    }
    return last.elevationM
}

/**
 * Starting position is the highest peak label, else the highest pass, else the highest point, else
 * 0.0 when there are no points.
 */
fun defaultScrubDistanceKm(profile: RouteElevationProfile.Available): Double =
    profile.labels
        .filter { it.kind.equals("peak", ignoreCase = true) }
        .maxByOrNull { it.elevationM }
        ?.distanceKm
        ?: profile.labels
            .filter { it.kind.equals("pass", ignoreCase = true) }
            .maxByOrNull { it.elevationM }
            ?.distanceKm
        ?: profile.points.maxByOrNull { it.elevationM }?.distanceKm
        ?: 0.0

/**
 * Turns the offsets into a Catmull-Rom style curve of cubic Béziers, with control points set a
 * sixth of the neighbour difference from each end. The end points stand in for missing neighbours.
 * One or two points give straight lines, and none gives an empty path.
 */
private fun smoothedElevationPath(points: List<Offset>): Path {
    val path = Path()
    if (points.isEmpty()) return path
    path.moveTo(points.first().x, points.first().y)
    if (points.size < 3) {
        points.drop(1).forEach { point -> path.lineTo(point.x, point.y) }
        return path
    }
    for (index in 0 until points.lastIndex) {
        val p0 = points[if (index == 0) 0 else index - 1]
        val p1 = points[index]
        val p2 = points[index + 1]
        val p3 = points[if (index + 2 < points.size) index + 2 else index + 1]
        val control1 = Offset(
            x = p1.x + (p2.x - p0.x) / 6f,
            y = p1.y + (p2.y - p0.y) / 6f,
        )
        val control2 = Offset(
            x = p2.x - (p3.x - p1.x) / 6f,
            y = p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(control1.x, control1.y, control2.x, control2.y, p2.x, p2.y)
    }
    return path
}

// 海拔摘要区(最高/最低/落差)文案。
fun elevationSummaryRowText(summary: RouteElevationSummary): String {
    // The drop is taken from the rounded values, so the shown numbers add up. Example: 1234.6 and
    // 200.4 become 1235, 200 and 1035.
    val maxElevation = summary.maxElevationM.roundToInt()
    val minElevation = summary.minElevationM.roundToInt()
    val range = maxElevation - minElevation
    return "最高 ${maxElevation}m · 最低 ${minElevation}m · 落差 ${range}m"
}

/**
 * Prefers the highest peak, then the highest pass, and uses the per-day distance when present. A
 * negative distance falls through to the highest point. Distances are truncated to meters, not
 * rounded: 12.3456 km becomes 12345 m. With no points it returns null.
 */
fun elevationPeakRowText(profile: RouteElevationProfile.Available): String? {
    val peak = profile.labels
        .filter { it.kind.equals("peak", ignoreCase = true) }
        .maxByOrNull { it.elevationM }
        ?: profile.labels
            .filter { it.kind.equals("pass", ignoreCase = true) }
            .maxByOrNull { it.elevationM }
    if (peak != null) {
        val distanceKm = peak.dayDistanceKm ?: peak.distanceKm
        if (distanceKm >= 0.0) {
            return "${peak.name} · 第 ${formatMetricDistanceMeters((distanceKm * 1_000.0).toLong())}km 处"
        }
    }
    val maxPoint = profile.points.maxByOrNull { it.elevationM } ?: return null
    val distanceKm = maxPoint.dayDistanceKm ?: maxPoint.distanceKm
    if (distanceKm < 0.0) return null
    return "最高点 · 第 ${formatMetricDistanceMeters((distanceKm * 1_000.0).toLong())}km 处"
}

// 行程摘要行统计串: 最高/最低/海拔落差 三项。
fun elevationStatsRowText(summary: RouteElevationSummary): String {
    // Same rounded values and subtraction as the summary row; only the wording of the third item
    // differs.
    val maxElevation = summary.maxElevationM.roundToInt()
    val minElevation = summary.minElevationM.roundToInt()
    val netDrop = maxElevation - minElevation
    return "最高 ${maxElevation}m · 最低 ${minElevation}m · 海拔落差 ${netDrop}m"
}

// 地图页海拔卡片: Available 给摘要文案 + 图表卡片 + 可选最高点;Failed 给失败卡片;其余降级。
fun dayMapElevationPresentation(
    state: RouteElevationUiState,
): DayMapElevationPresentation {
    // Content whose profile is not Available ends in the Degrade branch, not Failed.
    val available = (state as? RouteElevationUiState.Content)?.profile
        as? RouteElevationProfile.Available
    if (available != null) {
        return DayMapElevationPresentation(
            elevationSummaryRowText(available.summary),
            DayMapElevationCard.Chart(available),
            elevationPeakRowText(available),
        )
    }
    return if (state is RouteElevationUiState.Failed) {
        DayMapElevationPresentation(
            null,
            DayMapElevationCard.Failed(state.selection),
        )
    } else {
        DayMapElevationPresentation(
            null,
            DayMapElevationCard.Degrade,
        )
    }
}

private val ScrubAccentColor = Color(0xFF244039)

/**
 * Headroom above the plot when peak labels are shown. The Canvas and the label overlay both use
 * it, which keeps the labels aligned with the dots.
 */
private val PeakLabelHeadroom: Dp = 14.dp

private val PeakInk = Color(0xFF244039)
