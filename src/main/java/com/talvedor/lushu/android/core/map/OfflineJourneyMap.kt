/*
 * Draws an offline route map on a Compose Canvas without map tiles. It projects latitude/longitude
 * tracks and annotations into canvas pixels, then applies a zoom and pan held in
 * OfflineJourneyViewportMemory. Each frame, each tap and each pinch reads the current zoom/pan
 * from that memory, and zoom/pan changes are written back through record. Taps select the nearest
 * annotation that has an id, and the selection shows a preview card. A focus request zooms and
 * pans so its annotation sits at the projection center.
 */
package com.talvedor.lushu.android.core.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 记住离线线路图的视野（缩放与平移），按 [keys] 可保存恢复。
 */
@Composable
fun rememberOfflineJourneyViewport(vararg keys: Any?): OfflineJourneyViewportMemory {
    // The saved value starts as null and is reset whenever any of keys changes; the memory wrapper
    // is rebuilt only when that state object changes.
    val state = rememberSaveable(*keys) { mutableStateOf<DoubleArray?>(null) }
    return remember(state) { OfflineJourneyViewportMemory(state) }
}

/**
 * 离线 Canvas 线路图：只绘制轨迹和标注点，不依赖网络图块或 Android 地图。
 */
@Composable
fun OfflineJourneyMap(
    track: List<DoubleArray>,
    annotations: List<MapAnnotation>,
    safeAreaInsets: MapSafeAreaInsets,
    focusRequest: MapFocusRequest?,
    onPoiClick: (String) -> Unit,
    viewport: OfflineJourneyViewportMemory? = null,
    additionalTracks: List<List<DoubleArray>> = emptyList(),
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Without a caller-supplied viewport, the fallback memory is plain remembered state keyed on
    // track, so a new track resets zoom and pan, and nothing survives process recreation.
    val viewportMemory = viewport ?: remember(track) { OfflineJourneyViewportMemory(mutableStateOf(null)) }
    val zoom = viewportMemory.zoom
    val pan = viewportMemory.pan(canvasSize)
    val padding = with(density) {
        cameraFitPadding(
            MapSafeAreaPixels(
                safeAreaInsets.top.toPx(),
                safeAreaInsets.end.toPx(),
                safeAreaInsets.bottom.toPx(),
                safeAreaInsets.start.toPx(),
                0f,
            ),
            24.dp.roundToPx(),
            canvasSize.width,
            canvasSize.height,
        )
    }
    // canvasSize starts at IntSize.Zero, so the first projection is null until onSizeChanged
    // reports a real size; after that it is rebuilt only when one of these inputs changes.
    val projection = remember(track, additionalTracks, annotations, canvasSize, padding) {
        projectOfflineJourney(track, annotations, canvasSize.width, canvasSize.height, padding, additionalTracks)
    }
    val currentOnPoiClick by rememberUpdatedState(onPoiClick)
    var selectedMarkerId by rememberSaveable { mutableStateOf<String?>(null) }

    // The hasAppliedFocus check lets the effect skip a request already applied, so rebuilding the
    // projection does not re-centre the map over a pan the user made since.
    LaunchedEffect(focusRequest, projection) {
        if (focusRequest == null || projection == null || viewportMemory.hasAppliedFocus(focusRequest)) return@LaunchedEffect
        val marker = projection.markers.firstOrNull { (annotation, _) -> annotation.id == focusRequest.annotationId }
        if (marker != null) {
            selectedMarkerId = focusRequest.annotationId
            // Focusing never zooms out. The pan puts the marker at the center: with center
            // (200,300), marker (260,300) and zoom 1.6, pan = (-60,0)*1.6 = (-96,0), and placed
            // gives 200+96-96 = 200.
            val targetZoom = max(viewportMemory.zoom, 1.6f)
            viewportMemory.record(
                zoom = targetZoom,
                pan = (projection.center - marker.second) * targetZoom,
                size = canvasSize,
                focusToken = focusRequest.token,
            )
        }
    }

    Box(modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF1EFE8))
                .onSizeChanged { canvasSize = it }
                .testTag("offline_journey_map_canvas")
                .semantics(mergeDescendants = false) {
                    // The default description counts only annotations with an id, matching the
                    // ones that taps can select.
                    this.contentDescription = contentDescription ?: "离线线路图，含轨迹和${annotations.count { it.id != null }}个游玩点"
                }
                .pointerInput(projection) {
                    // zoom and pan are read from viewportMemory at tap time, because this block
                    // restarts only when projection changes and captured values would go stale.
                    detectTapGestures { offset ->
                        val snapshot = projection ?: return@detectTapGestures
                        val currentZoom = viewportMemory.zoom
                        val currentPan = viewportMemory.pan(canvasSize)
                        val nearest = snapshot.markers.asSequence()
                            .filter { (annotation, _) -> annotation.id != null }
                            .minByOrNull { (_, screen) ->
                                val placed = snapshot.center + (screen - snapshot.center) * currentZoom + currentPan
                                hypot((placed.x - offset.x).toDouble(), (placed.y - offset.y).toDouble())
                            } ?: return@detectTapGestures
                        val placed = snapshot.center + (nearest.second - snapshot.center) * currentZoom + currentPan
                        val distance = hypot((placed.x - offset.x).toDouble(), (placed.y - offset.y).toDouble())
                        // A tap more than 24dp from the nearest selectable marker clears the
                        // selection instead of keeping the old one.
                        selectedMarkerId = if (distance <= 24.dp.toPx()) nearest.first.id else null
                    }
                }
                .pointerInput(projection) {
                    detectTransformGestures { centroid, panChange, gestureZoom, _ ->
                        val snapshot = projection ?: return@detectTransformGestures
                        val previousZoom = viewportMemory.zoom
                        // Zoom stays within 1x–5x, so the map can never shrink below the fitted
                        // view.
                        val nextZoom = (previousZoom * gestureZoom).coerceIn(1f, 5f)
                        val oldPan = viewportMemory.pan(canvasSize)
                        val centroidFromCenter = centroid - snapshot.center
                        // The pan keeps the content under the centroid fixed: newPan = d - (d -
                        // oldPan) * ratio + panChange. Example: d = (100,0), oldPan = 0, zoom 1→2
                        // gives pan (-100,0); the point 100px right of center maps to 200-100 =
                        // 100, still under the fingers.
                        viewportMemory.record(
                            zoom = nextZoom,
                            pan = centroidFromCenter -
                                (centroidFromCenter - oldPan) * (nextZoom / previousZoom) +
                                panChange,
                            size = canvasSize,
                        )
                    }
                },
        ) {
            // With no projection, only the background colour is drawn.
            val snapshot = projection ?: return@Canvas
            // 投影坐标按当前缩放绕投影中心放大，再加上平移。
            fun placed(point: Offset): Offset = snapshot.center + (point - snapshot.center) * zoom + pan
            // A wider white stroke drawn under a narrower coloured one gives the line an outline;
            // a line with fewer than two points draws nothing.
            fun drawLine(points: List<Offset>, outer: Float, inner: Float, innerColor: Color) {
                if (points.size < 2) return
                val path = Path().apply {
                    val first = placed(points.first())
                    moveTo(first.x, first.y)
                    points.drop(1).forEach { point ->
                        val next = placed(point)
                        lineTo(next.x, next.y)
                    }
                }
                drawPath(path, Color.White, style = Stroke(outer, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(path, innerColor, style = Stroke(inner, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            drawLine(snapshot.track, 10.dp.toPx(), 6.dp.toPx(), PtlsColors.brandGreen)
            // 其他轨迹用更细、较淡的颜色绘制。
            snapshot.additionalTracks.forEach { line ->
                drawLine(line, 7.dp.toPx(), 4.dp.toPx(), PtlsColors.brandGreen.copy(alpha = 0.75f))
            }
            snapshot.markers.forEach { (annotation, screen) ->
                val markerCenter = placed(screen)
                val isEndpoint = annotation.kind == MapAnnotation.Kind.START || annotation.kind == MapAnnotation.Kind.END
                val isSelected = annotation.selected || annotation.id == selectedMarkerId || annotation.id == focusRequest?.annotationId
                // Start and end markers always use 10dp, even when selected; other markers grow
                // from 5dp to 8dp when selected, focused or flagged as selected.
                val radius = (if (isEndpoint) 10.dp else if (isSelected) 8.dp else 5.dp).toPx()
                // 白色外圈垫底。
                drawCircle(Color.White, radius + 2.dp.toPx(), markerCenter)
                drawCircle(
                    color = if (annotation.kind == MapAnnotation.Kind.END) Color(0xFFB55B46) else PtlsColors.brandGreen,
                    radius = radius,
                    center = markerCenter,
                )
            }
        }
        // The card looks up the selection in the current annotations, so it disappears if that id
        // is no longer present.
        val selected = annotations.firstOrNull { it.id != null && it.id == selectedMarkerId }
        if (selected != null) {
            MapPoiPreviewCard(
                annotation = selected,
                insets = safeAreaInsets,
                onDetail = { selected.id?.let(currentOnPoiClick) },
                onDismiss = { selectedMarkerId = null },
            )
        }
    }
}

/**
 * 把经纬度轨迹和标注投影到画布坐标；尺寸无效、坐标无效或没有可绘内容时返回 null。
 */
fun projectOfflineJourney(
    track: List<DoubleArray>,
    annotations: List<MapAnnotation>,
    width: Int,
    height: Int,
    padding: MapCameraPadding,
    additionalTracks: List<List<DoubleArray>> = emptyList(),
): OfflineJourneyProjection? {
    // Any non-positive size, such as the initial zero size, yields no projection.
    if (width <= 0 || height <= 0) return null
    fun valid(latitude: Double, longitude: Double): Boolean =
        latitude.isFinite() && longitude.isFinite() && abs(latitude) <= 85.0 && abs(longitude) <= 180.0

    // A single malformed or out-of-range point in any track rejects the whole map, while invalid
    // annotations are merely dropped below.
    for (point in track.asSequence() + additionalTracks.asSequence().flatten()) {
        if (point.size < 2 || !valid(point[0], point[1])) return null
    }
    val validAnnotations = annotations.filter { valid(it.latitude, it.longitude) }
    // A map with no track points and no valid annotations yields null rather than an empty
    // projection.
    if (track.isEmpty() && additionalTracks.all { it.isEmpty() } && validAnnotations.isEmpty()) return null

    val allPoints = track + additionalTracks.flatten()
    val latitudes = allPoints.map { it[0] } + validAnnotations.map { it.latitude }
    val longitudes = allPoints.map { it[1] } + validAnnotations.map { it.longitude }
    // 经度按中间纬度的余弦压缩，近似等距投影。
    val cosLat = cos((latitudes.min() + latitudes.max()) / 2 * PI / 180).coerceAtLeast(0.01)
    fun x(longitude: Double): Double = longitude * cosLat

    val minX = longitudes.minOf { x(it) }
    val maxX = longitudes.maxOf { x(it) }
    val minLat = latitudes.min()
    val maxLat = latitudes.max()
    val contentWidth = (width - padding.left - padding.right).coerceAtLeast(1)
    val contentHeight = (height - padding.top - padding.bottom).coerceAtLeast(1)
    // The smaller axis scale wins so all content fits inside the padded box. Example: width 300
    // over an x span of 0.01 gives 30000, height 500 over a latitude span of 0.02 gives 25000, so
    // the scale is 25000. The 0.001 span floor avoids dividing by zero for a single point.
    val scale = min(
        contentWidth / (maxX - minX).coerceAtLeast(0.001),
        contentHeight / (maxLat - minLat).coerceAtLeast(0.001),
    )
    // center is the middle of the padded content box; zoom and focus both use it as their origin.
    val center = Offset(padding.left + contentWidth / 2f, padding.top + contentHeight / 2f)
    val midX = (minX + maxX) / 2
    val midLat = (minLat + maxLat) / 2
    // y subtracts the latitude offset because screen y grows downward, keeping north up.
    fun point(latitude: Double, longitude: Double): Offset = Offset(
        (center.x + (x(longitude) - midX) * scale).toFloat(),
        (center.y - (latitude - midLat) * scale).toFloat(),
    )

    // Each marker keeps its annotation paired with its projected point, so taps and drawing can
    // read kind, id and position together.
    return OfflineJourneyProjection(
        track.map { point(it[0], it[1]) },
        additionalTracks.map { line -> line.map { point(it[0], it[1]) } },
        validAnnotations.map { it to point(it.latitude, it.longitude) },
        center,
    )
}
