/*
 * Shows a route's high-resolution map screen. Assets load through RouteAssetsViewModel, and an
 * access policy built from the route, the tile config and the security data picks a locked
 * preview, a loading box, the tile viewer or an error message. The tile viewer builds a mapcompose
 * MapState whose tile layer reads from a downloaded package or fetches over HTTP. It saves the
 * reading position once movement settles and binds RouteMapAnnotationViewModel, whose strokes are
 * stored and drawn in full-size image pixels over the tiles. Annotations are flushed when the
 * viewer leaves composition.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talvedor.lushu.android.features.offline.OfflineImageTileSession
import com.talvedor.lushu.android.features.offline.OfflineRouteTilesSource
import com.talvedor.lushu.android.features.routedetail.access.RouteAssetAccessPolicy
import com.talvedor.lushu.android.features.routedetail.access.RouteAssetRouteInfo
import com.talvedor.lushu.android.features.routedetail.access.RouteMapTileConfig
import com.talvedor.lushu.android.ui.theme.PtlsColors
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ovh.plrapps.mapcompose.api.DefaultCanvas
import ovh.plrapps.mapcompose.api.addLayer
import ovh.plrapps.mapcompose.api.centroidX
import ovh.plrapps.mapcompose.api.centroidY
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.api.scroll
import ovh.plrapps.mapcompose.api.scrollTo
import ovh.plrapps.mapcompose.core.TileStreamProvider
import ovh.plrapps.mapcompose.ui.MapUI
import ovh.plrapps.mapcompose.ui.state.MapState

/**
 * A single client is created on first use and shared by every tile fetch, so connections are
 * reused across screens.
 */
private val tileClient by lazy { OkHttpClient() }
/**
 * Colours offered in the annotation panel, parsed by annotationColor.
 */
private val annotationColors = listOf("#b8683f", "#2d574f", "#3d6fb8", "#1b2d28")

/**
 * The route's high-resolution map as zoomable tiles (downloaded ones when the package holds them),
 * watermarked, with the reading position kept and a pen, marker and eraser for the user's own
 * notes. Without full access only the preview shows, with login or unlocking offered.
 */
@Composable
fun RouteHighResolutionMapScreen(
    routeId: Int,
    route: RouteAssetRouteInfo,
    viewModel: RouteAssetsViewModel,
    mapAnnotationViewModel: RouteMapAnnotationViewModel,
    onBack: () -> Unit,
    onRequestRecommendationLogin: () -> Unit,
    onOpenMembership: () -> Unit,
    title: String = "",
) {
    // Null when the context is not an Activity; the controller is then null and the navigation bar
    // appearance is left unchanged.
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // False asks for light navigation bar icons, to suit the dark map background.
        controller?.isAppearanceLightNavigationBars = false
        RouteHighResolutionMapDisposable(controller)
    }
    // Reloads when the route or its access changes; the tile config is requested only when the
    // route grants access.
    LaunchedEffect(routeId, route.accessState.hasAccess) { viewModel.load(routeId, allowTileConfig = route.accessState.hasAccess) }
    val assets by viewModel.state.collectAsState()
    // Rebuilt on every recomposition from the latest asset state.
    val policy = RouteAssetAccessPolicy(route, assets.tileConfig, assets.security)
    val content = routeHighResolutionContent(assets.tileConfig, assets.tileAvailabilityReason, assets.watermarkLabel, assets.message)
    Box(Modifier.fillMaxSize().background(Color(0xFF0E1412))) {
        // Access is checked before loading, so a user without full access sees the preview even
        // while loading. If the content is neither Ready nor Unavailable, only the top bar is
        // drawn.
        when {
            !policy.hasFullAccess -> RouteMapPreview(route, policy, onRequestRecommendationLogin, onOpenMembership)
            assets.loading -> LoadingBox(Modifier.fillMaxSize())
            content is RouteHighResolutionContent.Ready ->
                RouteTileViewer(routeId, content, assets.offlineRouteId, route.accessState.isSignedIn, mapAnnotationViewModel, onRequestRecommendationLogin)
            content is RouteHighResolutionContent.Unavailable ->
                AssetMessage(content.message, { viewModel.load(routeId, allowTileConfig = true) }, onBack, Modifier.align(Alignment.Center))
        }
        // Declared after the content, so the bar is drawn above the map in the Box.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("route_map_back"), content = RouteAssetScreensSlots.mapBackIcon)
            Text(title.ifBlank { "高清线路图" }, Modifier.weight(1f), color = PtlsColors.inverseText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (content is RouteHighResolutionContent.Ready) {
                // Saving is offered only once tiles are ready; viewModel() supplies the
                // ContentAssetExportViewModel from the nearest ViewModelStoreOwner.
                ContentAssetExportAction(routeId, ContentAssetExportKind.ORIGINAL_MAP, policy.canSaveRouteMap, viewModel())
            }
        }
    }
}

@Composable
private fun RouteMapPreview(route: RouteAssetRouteInfo, policy: RouteAssetAccessPolicy, onLogin: () -> Unit, onOpenMembership: () -> Unit) =
    Column(Modifier.fillMaxSize().padding(top = 64.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Drawn only when the policy gives a preview URL; the weight gives the image the height
        // left above the prompt.
        policy.mapPreviewUrl?.let { AsyncImage(it, "线路图预览", Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit) }
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(24.dp).testTag("route_map_locked"), horizontalAlignment = Alignment.CenterHorizontally) {
            val signedIn = route.accessState.isSignedIn
            // Signed-in users are sent to unlock through membership; others are sent to log in
            // first.
            Text(if (signedIn) "解锁后查看高清全图" else "登录后查看高清全图", color = PtlsColors.inverseText, fontSize = 15.sp)
            Button(
                onClick = if (signedIn) onOpenMembership else onLogin,
                colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen),
            ) { Text(if (signedIn) "去解锁" else "去登录") }
        }
    }

@OptIn(FlowPreview::class)
@Composable
private fun RouteTileViewer(
    routeId: Int,
    content: RouteHighResolutionContent.Ready,
    offlineRouteId: Int?,
    signedIn: Boolean,
    annotations: RouteMapAnnotationViewModel,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val config = content.config
    // A missing width, height or minZoom leaves the viewer empty.
    val width = config.imageWidth ?: return
    val height = config.imageHeight ?: return
    val minZoom = config.minZoom ?: return
    // Counts the zoom levels from minZoom to maxZoom: 10 to 14 gives 5 levels, and a null maxZoom
    // gives 1.
    val levels = (config.maxZoom ?: minZoom) - minZoom + 1
    val session = remember(config) { OfflineImageTileSession() }
    // The key joins the route id and the config version, so a new map version does not reuse an
    // old position; a null version gives a key such as "12:".
    val positions = remember(routeId, config) { RouteMapReadingPositionStore(context, "$routeId:${config.version.orEmpty()}") }
    // MapState is rebuilt only when the config or the offline route changes. The saved position is
    // restored right after the tile layer is added, and the tile size falls back to 256.
    val mapState = remember(config, offlineRouteId) {
        MapState(levels, width, height, config.tileSize ?: 256).apply {
            addLayer(routeTileProvider(context, config, minZoom, offlineRouteId, session))
            positions.load()?.let { scrollTo(it.x, it.y, it.scale) }
        }
    }
    DisposableEffect(mapState) { RouteTileViewerDisposable(positions, mapState, session) }
    // snapshotFlow emits on every change of centroid or scale; debounce(500) passes a position
    // only after 500 ms without movement, so one drag is saved once.
    LaunchedEffect(mapState) {
        snapshotFlow { RouteMapReadingPosition(mapState.centroidX, mapState.centroidY, mapState.scale) }
            .debounce(500)
            .collect(RouteTileViewerPositionCollector(positions))
    }
    // Rebinds annotations when the route, the config or the sign-in state changes.
    LaunchedEffect(routeId, config, signedIn) { annotations.bind(routeId, config, signedIn) }
    // Flushes annotations synchronously when the viewer leaves composition or the view model
    // instance changes.
    DisposableEffect(annotations) { onDispose { annotations.flushSync() } }
    val state by annotations.state.collectAsState()
    Box(Modifier.fillMaxSize()) {
        MapUI(Modifier.fillMaxSize().testTag("route_map_tiles"), state = mapState) {
            DefaultCanvas(Modifier.fillMaxSize(), mapState) {
                // Strokes are in the full-size image pixels that AnnotationInput produces, so they
                // follow pan and zoom. A stroke with fewer than two points has no segment to draw
                // and is skipped.
                state.strokes.forEach { stroke ->
                    val points = stroke.points
                    if (points.size < 2) return@forEach
                    val path = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // The stroke's opacity replaces the alpha of its colour; rounded caps and
                    // joins smooth the polyline.
                    drawPath(path, annotationColor(stroke.color).copy(alpha = stroke.opacity), style = Stroke(stroke.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
            // Placed inside MapUI, so the watermark moves and scales with the map.
            RouteMapWatermark(content.watermarkText, mapState, width, height, Modifier.fillMaxSize())
            // The input layer exists only while annotating; otherwise drags pan and zoom the map.
            if (state.isAnnotating) AnnotationInput(mapState, state, annotations)
        }
        // Outside MapUI, so the overlay stays fixed on screen.
        RouteTileDetailFeedbackOverlay(mapState, Modifier.align(Alignment.Center))
        AnnotationPanel(state, signedIn, annotations, onLogin, Modifier.align(Alignment.BottomCenter))
    }
    // The dialog stays up for as long as the sync state is CONFLICT.
    if (state.syncState == RouteMapAnnotationSyncState.CONFLICT) AnnotationConflictDialog(annotations)
}

/**
 * Tiles of level [zoomLvl] are tile-config zoom minZoom + zoomLvl; a downloaded package is read
 * first when the route's tiles were prepared offline, otherwise the tile URL is fetched.
 */
private fun routeTileProvider(
    context: android.content.Context,
    config: RouteMapTileConfig,
    minZoom: Int,
    offlineRouteId: Int?,
    session: OfflineImageTileSession,
) = TileStreamProvider { row, col, zoomLvl ->
    val zoom = minZoom + zoomLvl
    // Package reads and network fetches both run on the IO dispatcher, off the tile renderer's
    // thread.
    withContext(Dispatchers.IO) {
        // With an offline route id, tiles come only from the package; this branch never falls back
        // to the network.
        if (offlineRouteId != null) {
            OfflineRouteTilesSource.openTileStream(
                context, offlineRouteId, config, zoom, col, row,
                readSession = session.readSession,
                decodeImage = RouteMapTileDecoder(session),
            )
        } else {
            // A config with no URL for this tile yields no tile.
            val url = config.tileUrl(zoom, col, row) ?: return@withContext null
            // Any exception, like any non-2xx response, becomes null, so the tile just stays
            // empty. The body is read fully into memory before the response closes, so the
            // returned stream outlives it.
            runCatching {
                tileClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes()?.let(::ByteArrayInputStream) else null
                }
            }.getOrNull()
        }
    }
}

/**
 * A string that fails to parse falls back to the same colour as the first palette entry.
 */
private fun annotationColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFFB8683F))

/** Drags become strokes in image pixels; with the eraser they remove the strokes they touch. */
@Composable
private fun AnnotationInput(mapState: MapState, state: RouteMapAnnotationState, annotations: RouteMapAnnotationViewModel) {
    // The point buffer survives recomposition; it is cleared at each drag start and after each
    // commit.
    val points = remember { mutableListOf<RouteMapAnnotationPoint>() }
    // Turns a screen offset into full-size image pixels: with scroll.x 200 and scale 0.5, a touch
    // at x 100 maps to (100 + 200) / 0.5 = 600.
    fun toImage(position: Offset) = RouteMapAnnotationPoint(
        x = (position.x + mapState.scroll.x) / mapState.scale,
        y = (position.y + mapState.scroll.y) / mapState.scale,
    )
    // Read at composition; pointerInput is keyed on the tool, so the gesture handler restarts and
    // sees the new value when the tool changes.
    val erasing = state.editTool == RouteMapEditTool.ERASER
    Box(
        Modifier.fillMaxSize().testTag("route_map_annotation_input").pointerInput(state.editTool, state.color, state.activeWidth, state.opacity) {
            // The eraser radius is 16 / scale image pixels, which is about 16 screen pixels at any
            // zoom: scale 0.5 gives 32. A cancelled drag commits nothing, and its points are
            // cleared at the next start. On drag end the points are copied with toList before the
            // buffer is cleared.
            detectDragGestures(
                onDragStart = { start ->
                    points.clear()
                    if (erasing) annotations.beginEraseGesture()
                    points += toImage(start)
                },
                onDrag = { change, _ ->
                    val point = toImage(change.position)
                    if (erasing) annotations.eraseAt(point, 16f / mapState.scale) else points += point
                },
                onDragEnd = {
                    if (erasing) annotations.endEraseGesture()
                    else annotations.commit(
                        RouteMapAnnotationStroke(
                            tool = if (state.editTool == RouteMapEditTool.MARKER) RouteMapAnnotationTool.MARKER else RouteMapAnnotationTool.PEN,
                            color = state.color,
                            opacity = state.opacity,
                            width = state.activeWidth,
                            points = points.toList(),
                        ),
                    )
                    points.clear()
                },
            )
        },
    )
}

/**
 * The annotation bar: a toggle, the tool chips, undo and clear, colour and width controls, and a
 * sync status line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnnotationPanel(
    state: RouteMapAnnotationState,
    signedIn: Boolean,
    annotations: RouteMapAnnotationViewModel,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(
    modifier.fillMaxWidth().background(Color(0xE61B2D28)).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = annotations::toggleAnnotation, modifier = Modifier.testTag("route_map_annotate")) {
            Text(if (state.isAnnotating) "完成标注" else "标注", color = PtlsColors.inverseText)
        }
        if (state.isAnnotating) {
            // One chip per edit tool, so each new tool also needs a case in the label.
            RouteMapEditTool.entries.forEach { tool ->
                FilterChip(
                    selected = state.editTool == tool,
                    onClick = { annotations.selectTool(tool) },
                    label = { Text(when (tool) { RouteMapEditTool.PEN -> "画笔"; RouteMapEditTool.MARKER -> "马克笔"; RouteMapEditTool.ERASER -> "橡皮" }) },
                )
            }
            // Undo is enabled only when the view model reports something to undo; clear is always
            // enabled while annotating.
            TextButton(onClick = annotations::undo, enabled = state.canUndo) { Text("撤销", color = PtlsColors.inverseText) }
            TextButton(onClick = annotations::clear) { Text("清空", color = PtlsColors.inverseText) }
        }
    }
    // The eraser has no colour or width, so this row is hidden for it.
    if (state.isAnnotating && state.editTool != RouteMapEditTool.ERASER) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            annotationColors.forEach { hex ->
                Box(Modifier.size(22.dp).background(annotationColor(hex), CircleShape).clickable { annotations.setColor(hex) })
            }
            // The slider range depends on the tool: 8 to 32 for the marker, 2 to 16 for the pen.
            Slider(
                value = state.activeWidth,
                onValueChange = annotations::setWidth,
                valueRange = if (state.editTool == RouteMapEditTool.MARKER) 8f..32f else 2f..16f,
                thumb = RouteAssetScreensSlots.sliderThumb,
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Adds a notice when the account still holds annotations made on an older version of the map.
    val status = state.statusText + if (state.hasOlderVersion) " · 账号里还有旧版线路图上的标注" else ""
    Text(
        status,
        Modifier.testTag("route_map_annotation_status").clickable {
            // Tapping the status asks signed-out users to log in, retries sync after a failure,
            // and otherwise does nothing.
            when {
                !signedIn -> onLogin()
                state.syncState == RouteMapAnnotationSyncState.FAILED -> annotations.retrySync()
            }
        },
        color = PtlsColors.inverseText.copy(alpha = 0.8f),
        fontSize = 12.sp,
    )
    // Shown only to signed-out users and opens the same login action.
    if (!signedIn) Text("登录后标注可保存到账号", Modifier.clickable(onClick = onLogin), color = PtlsColors.brandGreenPale, fontSize = 12.sp)
}

/**
 * Tapping outside and Cancel both only dismiss the prompt. Confirm overwrites the account copy
 * with this device's strokes, and the other button keeps the remote version.
 */
@Composable
private fun AnnotationConflictDialog(annotations: RouteMapAnnotationViewModel) = AlertDialog(
    onDismissRequest = annotations::dismissConflictPrompt,
    icon = RouteAssetScreensSlots.emptyIcon,
    title = { Text("账号里已有另一个版本") },
    text = { Text("另一台设备保存过这张图的标注。要保留哪一份？") },
    confirmButton = { TextButton(onClick = annotations::resolveConflictOverwriteWithLocal, content = RouteAssetScreensSlots.overwriteWithThisDeviceLabel) },
    dismissButton = {
        Row {
            TextButton(onClick = annotations::dismissConflictPrompt, content = RouteAssetScreensSlots.conflictCancelLabel)
            TextButton(onClick = annotations::resolveConflictKeepRemote, content = RouteAssetScreensSlots.keepOtherDeviceLabel)
        }
    },
)
