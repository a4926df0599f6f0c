/*
 * Shows an AMap map view inside Compose and keeps it in step with the route data passed in. Each
 * composition packs every drawing and camera argument into one RouteMapInput and hands it to
 * RouteMapScene through a SideEffect. The scene ignores an equal input and waits for the map to
 * finish loading. It then sets the map type and gestures, rebuilds polylines when their key
 * changes, applies one-shot camera work and the elevation focus marker, and redraws all markers. A
 * camera-change listener redraws markers again whenever the camera settles and reports the camera
 * and visible bounds. A disposable effect forwards resume and pause to the view and tears it down
 * when the map leaves composition.
 */
package com.talvedor.lushu.android.core.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.talvedor.lushu.android.ui.theme.PtlsColors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The online route map (AMap). It draws the official route ([polyline] and [routeSegments], in
 * [lineStyle]), [additionalLines] in [additionalLineStyle], the [annotations] as markers (POIs
 * clustered by [poiClusterMode], or split into photo pins and name chips by [photoSelection]),
 * region bubbles and the elevation focus point [selectedAnnotation]. The camera starts at
 * [initialCamera], else fits the content inside [safeAreaInsets]; [cameraRequest],
 * [focusRequest] and [locateRequest] move it later, each once per token.
 *
 * A tap on a POI expands it when [onMarkerExpanded] is given (a second tap goes to
 * [onAnnotationClick]); a tap on a name chip goes to [onAnnotationLabelClick]; a tap on a cluster
 * zooms in until it splits. While the map SDK is not ready (AMapBootstrap) or there is nothing to
 * draw, [fallback] shows instead. [content] is drawn over the map either way.
 */
@Composable
internal fun RouteMapContainer(
    polyline: List<DoubleArray> = emptyList(),
    routeSegments: List<List<DoubleArray>> = emptyList(),
    additionalLines: List<List<DoubleArray>> = emptyList(),
    modifier: Modifier = Modifier,
    annotations: List<MapAnnotation> = emptyList(),
    lineStyle: OfficialLineStyle = OfficialLineStyle.Default,
    additionalLineStyle: AdditionalLineStyle = AdditionalLineStyle.DayGroups,
    additionalLineGroups: List<Int> = emptyList(),
    selectedAdditionalGroup: Int? = null,
    dashedAdditionalLines: Set<Int> = emptySet(),
    onAdditionalLineClick: ((Int) -> Unit)? = null,
    additionalLinesClickable: Boolean = onAdditionalLineClick != null,
    safeAreaInsets: MapSafeAreaInsets = MapSafeAreaInsets(),
    poiSafeAreaInsets: MapSafeAreaInsets = safeAreaInsets,
    regionBubbles: List<MapRegionBubble> = emptyList(),
    onRegionBubbleClick: ((String) -> Unit)? = null,
    poiClusterMode: PoiClusterMode = PoiClusterMode.Legacy,
    poiClusterMinSize: Int = 2,
    photoSelection: DayMapPoiBudget.Selection? = null,
    showLabels: Boolean = true,
    showLandmarks: Boolean = false,
    selectedAnnotation: MapAnnotation? = null,
    followCamera: Boolean = false,
    followDurationMillis: Long = MapMarkerVisualPolicy.ANIMATION_DURATION_MS,
    autoFit: Boolean = true,
    fitAllAnnotations: Boolean = false,
    cameraFitPolyline: List<DoubleArray>? = null,
    fitBoundsCoverFraction: Float = 0f,
    initialCamera: MapInitialCamera? = null,
    cameraRequest: MapCameraRequest? = null,
    focusRequest: MapFocusRequest? = null,
    interactive: Boolean = true,
    myLocationEnabled: Boolean = false,
    locateRequest: Long = 0L,
    satelliteLayer: Boolean = false,
    onAnnotationClick: (MapAnnotation) -> Unit = {},
    onAnnotationLabelClick: ((MapAnnotation) -> Unit)? = null,
    onMarkerExpanded: ((MapAnnotation) -> Unit)? = null,
    onMarkerCollapsed: (() -> Unit)? = null,
    onMapClick: (() -> Unit)? = null,
    onCameraChange: ((MapInitialCamera) -> Unit)? = null,
    onViewportChange: ((MapViewportBounds) -> Unit)? = null,
    fallback: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    // The remember has no keys, so the SDK setup and the readiness check run once while this call
    // stays in composition; readiness that arrives later is not seen until the composable is
    // created again.
    val ready = remember { AMapBootstrap.initialize(context); AMapBootstrap.isReady() }
    // An empty list inside routeSegments or additionalLines does not count, so routeSegments =
    // [[]] with nothing else still shows the fallback.
    val hasContent = polyline.isNotEmpty() || routeSegments.any { it.isNotEmpty() } ||
        additionalLines.any { it.isNotEmpty() } || annotations.isNotEmpty() || regionBubbles.isNotEmpty()
    // content() is called after both branches, so it is drawn above the map or the fallback.
    Box(modifier.fillMaxSize()) {
        // Switching to the fallback removes the map branch from composition, which forgets the
        // scene and runs its dispose; returning content builds a new scene and MapView.
        if (!ready || !hasContent) {
            fallback()
        } else {
            // The scope lives as long as this branch of the composition and is what the photo
            // loader runs its work in.
            val scope = rememberCoroutineScope()
            val lifecycleOwner = LocalLifecycleOwner.current
            // The scene and its MapView are built once per stay in composition; onCreate gets no
            // saved state, so map state is not restored from a bundle.
            val scene = remember {
                RouteMapScene(
                    context,
                    MapView(context).apply { onCreate(null) },
                    PoiMarkerBitmapFactory(context),
                    PinImageMarkerFactory(context),
                    MapPhotoMarkerLoader(context, scope),
                )
            }
            // The listener is built once inside the effect, so it reads these holders to reach the
            // newest callbacks without being attached again.
            val latestOnCameraIdle = rememberUpdatedState(onCameraChange)
            val latestOnViewportBoundsChanged = rememberUpdatedState(onViewportChange)
            // Keyed on the owner and the scene; the scene is remembered, so in practice the effect
            // restarts only when the lifecycle owner changes.
            DisposableEffect(lifecycleOwner, scene) {
                // Only resume and pause are forwarded; creation happens when the view is built and
                // destruction happens in dispose.
                val observer = LifecycleEventObserver { _, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> scene.view.onResume()
                        Lifecycle.Event.ON_PAUSE -> scene.view.onPause()
                        else -> Unit
                    }
                }
                // A newly added androidx lifecycle observer is first brought up to the owner's
                // current state, so a map added while the screen is already resumed gets ON_RESUME
                // at once.
                lifecycleOwner.lifecycle.addObserver(observer)
                // attach wires the camera listener and every tap listener onto the one map.
                scene.attach(RouteMapCameraChangeListener(scene::renderMarkers, scene.map, latestOnCameraIdle, latestOnViewportBoundsChanged))
                RouteMapDisposableEffect(lifecycleOwner, observer, scene.poiMarkerFactory, scene.pinMarkerFactory, scene.photoLoader, scene.view)
            }
            // Callbacks are reassigned on every composition and are read only when a tap happens,
            // so taps always use the newest lambdas; they sit outside RouteMapInput, so new
            // lambdas alone start no map pass.
            scene.callbacks = RouteMapCallbacks(
                onAnnotationClick, onAnnotationLabelClick, onMarkerExpanded, onMarkerCollapsed, onMapClick,
                onAdditionalLineClick, onRegionBubbleClick,
            )
            // expandable records only whether onMarkerExpanded was given; the scene uses it to
            // decide whether a first tap expands a marker.
            val input = RouteMapInput(
                polyline, routeSegments, additionalLines, annotations, lineStyle, additionalLineStyle,
                additionalLineGroups, selectedAdditionalGroup, dashedAdditionalLines, additionalLinesClickable,
                safeAreaInsets, poiSafeAreaInsets, regionBubbles, poiClusterMode, poiClusterMinSize, photoSelection,
                showLabels, showLandmarks, selectedAnnotation, followCamera, followDurationMillis, autoFit,
                fitAllAnnotations, cameraFitPolyline, fitBoundsCoverFraction, initialCamera, cameraRequest,
                focusRequest, interactive, myLocationEnabled, locateRequest, satelliteLayer, onMarkerExpanded != null,
            )
            // SideEffect runs after every successful composition; update returns early on an equal
            // input. DoubleArray elements compare by identity inside list equality, so freshly
            // built coordinate arrays with the same values still count as a change.
            SideEffect { scene.update(input) }
            // The factory returns the scene's existing view, so the AndroidView and the scene
            // share one MapView.
            AndroidView(factory = { scene.view }, modifier = Modifier.fillMaxSize())
        }
        content()
    }
}

/** Everything a pass over the map reads; a pass runs only when this changes. */
private data class RouteMapInput(
    val polyline: List<DoubleArray>,
    val routeSegments: List<List<DoubleArray>>,
    val additionalLines: List<List<DoubleArray>>,
    val annotations: List<MapAnnotation>,
    val lineStyle: OfficialLineStyle,
    val additionalLineStyle: AdditionalLineStyle,
    val additionalLineGroups: List<Int>,
    val selectedAdditionalGroup: Int?,
    val dashedAdditionalLines: Set<Int>,
    val additionalLinesClickable: Boolean,
    val safeArea: MapSafeAreaInsets,
    val poiSafeArea: MapSafeAreaInsets,
    val regionBubbles: List<MapRegionBubble>,
    val poiClusterMode: PoiClusterMode,
    val poiClusterMinSize: Int,
    val photoSelection: DayMapPoiBudget.Selection?,
    val showLabels: Boolean,
    val showLandmarks: Boolean,
    val selectedAnnotation: MapAnnotation?,
    val followCamera: Boolean,
    val followDurationMillis: Long,
    val autoFit: Boolean,
    val fitAllAnnotations: Boolean,
    val cameraFitPolyline: List<DoubleArray>?,
    val fitBoundsCoverFraction: Float,
    val initialCamera: MapInitialCamera?,
    val cameraRequest: MapCameraRequest?,
    val focusRequest: MapFocusRequest?,
    val interactive: Boolean,
    val myLocationEnabled: Boolean,
    val locateRequest: Long,
    val satelliteLayer: Boolean,
    val expandable: Boolean,
) {
    /** The lines and styles that make up the drawn polylines; a change rebuilds them. */
    val lineKey: List<Any>
        get() = listOf(polyline, routeSegments, additionalLines, lineStyle, additionalLineStyle, additionalLineGroups,
            selectedAdditionalGroup ?: -1, dashedAdditionalLines)
}

/**
 * Every callback defaults to a no-op or null, so a tap that arrives before the first assignment
 * does nothing.
 */
private class RouteMapCallbacks(
    val onAnnotationClick: (MapAnnotation) -> Unit = {},
    val onAnnotationLabelClick: ((MapAnnotation) -> Unit)? = null,
    val onMarkerExpanded: ((MapAnnotation) -> Unit)? = null,
    val onMarkerCollapsed: (() -> Unit)? = null,
    val onMapClick: (() -> Unit)? = null,
    val onAdditionalLineClick: ((Int) -> Unit)? = null,
    val onRegionBubbleClick: ((String) -> Unit)? = null,
)

/** The map's imperative side: lines, markers, camera and taps, driven by [update]. */
private class RouteMapScene(
    context: Context,
    val view: MapView,
    val poiMarkerFactory: PoiMarkerBitmapFactory,
    val pinMarkerFactory: PinImageMarkerFactory,
    val photoLoader: MapPhotoMarkerLoader,
) {
    // The single AMap instance that every drawing, camera and tap call below goes through.
    val map: AMap = view.map
    var callbacks = RouteMapCallbacks()
    // The latest input, kept even before the map has loaded so the map-loaded listener can apply
    // it; null until the first update.
    private var input: RouteMapInput? = null
    // Set only by the map-loaded listener; until then apply is not called and renderMarkers
    // returns at once.
    private var loaded = false
    private val density = context.resources.displayMetrics.density
    // Night mode is read once when the scene is built, so a later switch of the system theme is
    // not reflected in line outline colours or pin image variants.
    private val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
    // Without a photoSelection, only this many markers nearest the view centre may show a photo.
    private val photoBudget = devicePhotoBudget(context)
    // Caps how many labels non-expanded markers get in one render; expanded markers are not
    // counted.
    private val labelBudget = devicePoiLabelBudget(context)
    // Holds the expanded marker id and the last focus, camera and locate tokens handled, which
    // makes each request run once.
    private val interaction = MapMarkerInteractionState()
    private val fitState = MapCameraFitState()
    // Holds the key of the lines last built and the elevation focus marker, which lives outside
    // the markers list.
    private val memory = MapSceneMemory()
    // Every marker added by renderMarkers, including region bubbles; the whole list is removed at
    // the start of each render.
    private val markers = mutableListOf<Marker>()
    // All polylines from the last rebuild; lineIndexes holds only additional-line polylines,
    // mapped to their position in additionalLines.
    private val lines = mutableListOf<Polyline>()
    private val lineIndexes = mutableMapOf<Polyline, Int>()

    // Converts dp to pixels; for example 24dp at a density of 2.75 gives 66px.
    private fun px(value: Dp): Float = value.value * density

    // The fifth value is a fixed 8dp, converted to pixels like the four insets.
    private fun safeAreaPixels(insets: MapSafeAreaInsets) =
        MapSafeAreaPixels(px(insets.top), px(insets.end), px(insets.bottom), px(insets.start), 8f * density)

    // Called once from the disposable effect; it replaces any listeners the map had before.
    fun attach(cameraListener: AMap.OnCameraChangeListener) {
        map.uiSettings.isZoomControlsEnabled = false
        map.setOnCameraChangeListener(cameraListener)
        // The tag set in addMarker decides the handling; onMarkerTap returns false for an unknown
        // tag, which leaves the tap to the SDK.
        map.setOnMarkerClickListener { marker -> onMarkerTap(marker.getObject()) }
        map.setOnMapClickListener { onMapTap() }
        // Official route lines have no entry in lineIndexes, so only additional lines report
        // clicks, and only while the current input allows it.
        map.setOnPolylineClickListener { line ->
            lineIndexes[line]?.takeIf { input?.additionalLinesClickable == true }?.let { callbacks.onAdditionalLineClick?.invoke(it) }
        }
        // Input that arrived before loading was stored without being drawn; it is applied here the
        // first time the map reports it has loaded.
        map.setOnMapLoadedListener {
            loaded = true
            input?.let(::apply)
        }
    }

    // Input is stored even before load, so the newest value wins when loading ends; an equal input
    // is skipped entirely.
    fun update(next: RouteMapInput) {
        if (next == input) return
        input = next
        if (loaded) apply(next)
    }

    // The map type, location layer, gestures and map text are set on every pass; lines are rebuilt
    // only when their key changes. Markers are drawn last, so they see the expanded id set by a
    // focus request in the same pass.
    private fun apply(input: RouteMapInput) {
        map.mapType = if (input.satelliteLayer) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
        map.isMyLocationEnabled = input.myLocationEnabled
        map.uiSettings.setAllGesturesEnabled(input.interactive)
        map.showMapText(input.showLandmarks)
        // The key holds the coordinate lists themselves, so a new list instance with identical
        // values also triggers a rebuild.
        if (memory.key != input.lineKey) rebuildLines(input)
        applyCamera(input)
        placeElevationFocus(input)
        renderMarkers("update")
    }

    // The key is stored first, and every old polyline is removed before new ones are drawn.
    private fun rebuildLines(input: RouteMapInput) {
        val start = MapPerfLog.now()
        memory.key = input.lineKey
        lines.forEach(Polyline::remove)
        lines.clear()
        lineIndexes.clear()
        val brand = PtlsColors.brandGreen.toArgb()
        // Each official line needs at least two points to form a polyline; a one-point segment is
        // dropped here.
        val official = (listOf(input.polyline) + input.routeSegments).filter { it.size >= 2 }
        official.forEach { points ->
            when (input.lineStyle) {
                // Three layers are stacked: a 9dp outline at z 10, a 6dp brand line at z 11 and a
                // 6dp arrow texture at z 12. None gets an index, so none is clickable.
                OfficialLineStyle.Default -> {
                    addLine(points, 9f, RouteGroupPalette.strokeColor(night), 10f)
                    addLine(points, 6f, brand, 11f)
                    lines += map.addPolyline(options(points, 6f, brand, 12f).setCustomTexture(DirectionArrowTexture.descriptor))
                }
                OfficialLineStyle.SingleLine -> addLine(points, 4f, brand, 10f)
                // The muted style draws one thin line in a fixed ARGB colour at z 5, below the
                // other styles.
                OfficialLineStyle.Muted -> addLine(points, 3f, 0x99808A86.toInt(), 5f)
            }
        }
        // The index here is the position in additionalLines, and it is the value later passed to
        // onAdditionalLineClick.
        input.additionalLines.forEachIndexed { index, points ->
            if (points.size < 2) return@forEachIndexed
            val dashed = index in input.dashedAdditionalLines
            when (input.additionalLineStyle) {
                AdditionalLineStyle.DayGroups -> {
                    // Without a group entry, DayGroups counts from one while the other styles
                    // count from zero; for index 2 with only two group entries, DayGroups uses 3
                    // and Overview uses 2.
                    val group = input.additionalLineGroups.getOrNull(index) ?: (index + 1)
                    val width = RouteGroupPalette.LINE_WIDTH_DP
                    // An outline wider by the palette's extra width sits at z 20 under the
                    // coloured line at z 21; both carry the index, so either one reports the
                    // click.
                    addLine(points, width + RouteGroupPalette.STROKE_EXTRA_WIDTH_DP, RouteGroupPalette.strokeColor(night), 20f, index)
                    // The line is dotted when it is marked dashed or when its group's palette
                    // entry is dotted.
                    addLine(points, width, RouteGroupPalette.color(group), 21f, index, dashed || RouteGroupPalette.isDotted(group))
                }
                AdditionalLineStyle.Overview, AdditionalLineStyle.Selection -> {
                    val group = input.additionalLineGroups.getOrNull(index) ?: index
                    // A null selectedAdditionalGroup matches no group, so then every line is drawn
                    // muted.
                    val selected = group == input.selectedAdditionalGroup
                    val muted = if (input.additionalLineStyle == AdditionalLineStyle.Overview) {
                        PtlsColors.brandGreen.copy(alpha = 0.55f).toArgb()
                    } else {
                        0xB3808A86.toInt()
                    }
                    // A selected line gets an outline at z 30 and a 6dp dark line at z 31, which
                    // keeps it above unselected lines at z 20.
                    if (selected) addLine(points, 9f, RouteGroupPalette.strokeColor(night), 30f, index)
                    addLine(points, if (selected) 6f else 3.5f, if (selected) PtlsColors.brandDark.toArgb() else muted,
                        if (selected) 31f else 20f, index, dashed)
                }
            }
        }
        MapPerfLog.rebuild(lines.size, start)
    }

    // Each point is read as index 0 latitude, index 1 longitude; the width is converted from dp to
    // pixels.
    private fun options(points: List<DoubleArray>, widthDp: Float, color: Int, zIndex: Float) =
        PolylineOptions().addAll(points.map { LatLng(it[0], it[1]) }).width(widthDp * density).color(color).zIndex(zIndex)

    // Only calls that pass an index make a line clickable through lineIndexes.
    private fun addLine(points: List<DoubleArray>, widthDp: Float, color: Int, zIndex: Float, index: Int? = null, dotted: Boolean = false) {
        val line = map.addPolyline(options(points, widthDp, color, zIndex).setDottedLine(dotted))
        lines += line
        if (index != null) lineIndexes[line] = index
    }

    // Runs in a fixed order on every pass: the initial camera once, the content fit until it
    // succeeds, then camera, focus and locate requests once per new token.
    private fun applyCamera(input: RouteMapInput) {
        val initial = input.initialCamera
        // Applied the first time an input carries a non-null initialCamera, even if earlier passes
        // had none.
        if (!fitState.initialApplied && initial != null) {
            fitState.initialApplied = true
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(initial.latitude, initial.longitude), initial.zoom))
            // A remembered camera stands for where the user left the map, so no fit replaces it.
            if (initial.skipContentFit) fitState.hasFitContent = true
        }
        // A fit that returns null, such as before the view has a size, leaves hasFitContent false,
        // so the next pass tries again.
        if (input.autoFit && !fitState.hasFitContent) {
            fitBounds(input, fitPoints(input))?.let {
                fitState.hasFitContent = true
                map.moveCamera(it)
            }
        }
        val request = input.cameraRequest
        // The handled token starts null, so the first request with any token runs.
        if (request != null && request.token != interaction.handledCameraToken) {
            interaction.handledCameraToken = request.token
            // An explicit camera request counts as fitted content, so autoFit never moves the
            // camera over it later.
            fitState.hasFitContent = true
            val bounds = request.bounds
            val center = request.center
            // Bounds take priority over center; with neither, the token is still consumed and the
            // camera stays.
            val update = when {
                bounds != null -> fitBounds(input, listOf(bounds.southwest, bounds.northeast))
                center != null -> centeredOn(input, center, request.zoom)
                else -> null
            }
            update?.let { if (request.animate) map.animateCamera(it, MapMarkerVisualPolicy.ANIMATION_DURATION_MS) else map.moveCamera(it) }
        }
        val focus = input.focusRequest
        // The expanded id is set even when the annotation is missing or the camera should not
        // move, and the marker shows expanded in the render at the end of this pass.
        if (focus != null && focus.token != interaction.handledFocusToken) {
            interaction.handledFocusToken = focus.token
            interaction.expandedId = focus.annotationId
            val target = input.annotations.firstOrNull { it.id == focus.annotationId }
            // The zoom only rises to FOCUS_ZOOM; at zoom 9 the camera goes to 12, at zoom 14 it
            // stays at 14.
            if (target != null && focus.moveCamera) {
                map.animateCamera(
                    centeredOn(input, LatLng(target.latitude, target.longitude), max(map.cameraPosition.zoom, FOCUS_ZOOM)),
                    MapMarkerVisualPolicy.ANIMATION_DURATION_MS,
                )
            }
        }
        // The handled token starts at 0L, so a locateRequest of 0 does nothing. A new token is
        // consumed even when no location is known yet, and that request is not retried.
        if (input.locateRequest != interaction.handledLocateToken) {
            interaction.handledLocateToken = input.locateRequest
            val location = map.myLocation
            if (input.locateRequest != 0L && input.myLocationEnabled && location != null) {
                map.animateCamera(
                    centeredOn(input, LatLng(location.latitude, location.longitude), max(map.cameraPosition.zoom, FOCUS_ZOOM)),
                    MapMarkerVisualPolicy.ANIMATION_DURATION_MS,
                )
            }
        }
    }

    /** What the first fit frames: [RouteMapInput.cameraFitPolyline], else the lines, plus markers when asked or when there are no lines. */
    private fun fitPoints(input: RouteMapInput): List<LatLng> {
        // Here the filter keeps coordinate arrays with at least two values, unlike rebuildLines,
        // which filters whole lines by point count.
        input.cameraFitPolyline?.filter { it.size >= 2 }?.takeIf { it.isNotEmpty() }?.let { line ->
            return line.map { LatLng(it[0], it[1]) }
        }
        // All line points are flattened together; the official polyline, segments and additional
        // lines all count.
        val linePoints = (listOf(input.polyline) + input.routeSegments + input.additionalLines).flatten()
            .filter { it.size >= 2 }.map { LatLng(it[0], it[1]) }
        // Annotations and region bubbles are framed when fitAllAnnotations is set or when no line
        // points exist.
        val markerPoints = if (input.fitAllAnnotations || linePoints.isEmpty()) {
            input.annotations.map { LatLng(it.latitude, it.longitude) } +
                input.regionBubbles.map { LatLng(it.latitude, it.longitude) }
        } else {
            emptyList()
        }
        return linePoints + markerPoints
    }

    /** Frames [points] inside the safe area, with [RouteMapInput.fitBoundsCoverFraction] of the view kept free on each side. */
    private fun fitBounds(input: RouteMapInput, points: List<LatLng>): CameraUpdate? {
        // Returns null when there is nothing to frame or the view has not been laid out; callers
        // treat null as no camera move.
        if (points.isEmpty() || view.width <= 0 || view.height <= 0) return null
        val bounds = LatLngBounds.Builder().apply { points.forEach(::include) }.build()
        // Bounds built from one point, or from identical points, have no size, so the camera is
        // centred there at SINGLE_POINT_ZOOM instead.
        if (bounds.southwest == bounds.northeast) return centeredOn(input, bounds.southwest, SINGLE_POINT_ZOOM)
        // The padding comes from the safe area in pixels, a 24dp base margin and the view size.
        val padding = cameraFitPadding(safeAreaPixels(input.safeArea), (FIT_BASE_PADDING_DP * density).roundToInt(), view.width, view.height)
        // The cover fraction adds the same share of the view on both sides of an axis; a
        // 1080px-wide view with 0.1 gets 108px more on the left and on the right.
        val extraX = (view.width * input.fitBoundsCoverFraction).toInt()
        val extraY = (view.height * input.fitBoundsCoverFraction).toInt()
        // AMap takes the padding in the order left, right, top, bottom.
        return CameraUpdateFactory.newLatLngBoundsRect(
            bounds, padding.left + extraX, padding.right + extraX, padding.top + extraY, padding.bottom + extraY,
        )
    }

    /** Puts [point] in the middle of the part of the map the safe area leaves visible. */
    private fun centeredOn(input: RouteMapInput, point: LatLng, zoom: Float): CameraUpdate {
        // Each zoom level halves the metres per pixel; at 10 m/px and zoom 12, a target of zoom 14
        // gives 10 × 2^(12 − 14) = 2.5 m/px.
        val metersPerPixel = map.scalePerPixel * 2.0.pow((map.cameraPosition.zoom - zoom).toDouble())
        // The offset between the screen centre and the safe area's visible centre is turned into a
        // shifted camera target, using the scale at the target zoom.
        val (lat, lng) = visibleCenterCameraTarget(point.latitude, point.longitude, safeAreaPixels(input.safeArea), metersPerPixel)
        return CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), zoom)
    }

    private fun placeElevationFocus(input: RouteMapInput) {
        val focus = input.selectedAnnotation
        val current = memory.elevationMarker
        // No selected annotation removes the focus marker and clears the stored reference.
        if (focus == null) {
            current?.remove()
            memory.elevationMarker = null
            return
        }
        val position = LatLng(focus.latitude, focus.longitude)
        // The same position and an equal annotation keep the marker as it is, and the follow
        // animation does not run again.
        if (current != null && current.position == position && current.getObject() == focus) return
        current?.remove()
        // This marker is stored in memory rather than in markers, so renderMarkers never removes
        // it.
        val rendered = poiMarkerFactory.elevationFocus(focus.title)
        memory.elevationMarker = addMarker(position, rendered, ELEVATION_Z, focus)
        if (input.followCamera) {
            // Only the target moves; the zoom stays where it is.
            map.animateCamera(CameraUpdateFactory.newLatLng(position), input.followDurationMillis)
        }
    }

    // The tag stored on the marker is what onMarkerTap later switches on.
    private fun addMarker(position: LatLng, rendered: RenderedPoiMarker, zIndex: Float, tag: Any): Marker =
        MapPerfLog.timedAddMarker {
            map.addMarker(MarkerOptions().position(position).icon(rendered.descriptor).anchor(rendered.anchorU, rendered.anchorV).zIndex(zIndex))
        }.also { it.setObject(tag) }

    // Rebuilds every marker from scratch. It runs at the end of apply, after the camera settles,
    // on expand and collapse, and when a requested photo arrives.
    fun renderMarkers(trigger: String) {
        val input = input ?: return
        if (!loaded) return
        val start = MapPerfLog.now()
        // Markers are removed before anything else, so annotations no longer shown do not linger.
        markers.forEach(Marker::remove)
        markers.clear()
        val removed = MapPerfLog.now()
        val expandedId = interaction.expandedId
        // Annotations flagged to hide behind region bubbles are left out while bubbles exist and
        // the zoom is below MapRegionBubble.MAX_ZOOM. The annotation matching the expanded id is
        // then copied with expanded set.
        val shown = input.annotations
            .filterNot { it.hideBehindRegionBubbles && input.regionBubbles.isNotEmpty() && map.cameraPosition.zoom < MapRegionBubble.MAX_ZOOM }
            .map { if (it.id != null && it.id == expandedId && !it.expanded) it.copy(expanded = true) else it }
        // Only plain NORMAL markers with a POI type or pin images, not expanded, selected,
        // plan-editor or name-label, may be clustered or picked by a selection; all the rest
        // always draw as single markers.
        val (pois, fixed) = shown.partition {
            it.kind == MapAnnotation.Kind.NORMAL && (it.poiType != null || it.pinImages != null) &&
                !it.expanded && !it.selected && !it.tripPlanV4Marker && !it.nameLabel
        }
        val selection = input.photoSelection
        // With a selection, a POI listed in neither pinIds nor chipIds is not drawn at all; an id
        // in both becomes a pin, because pinIds is checked first.
        val renderables = fixed.map { RenderableMapMarker.Single(it) } + if (selection != null) {
            pois.mapNotNull { poi ->
                when (poi.id) {
                    in selection.pinIds -> RenderableMapMarker.Single(poi)
                    in selection.chipIds -> RenderableMapMarker.Chip(poi)
                    else -> null
                }
            }
        } else {
            // Without a selection, POIs go through on-screen clustering at the current camera.
            cluster(input, pois)
        }
        val clustered = MapPerfLog.now()
        // Labels and photos go to the markers nearest the view centre first, within the device's
        // budgets; a label that would cover one placed before it is left off.
        val singles = renderables.filterIsInstance<RenderableMapMarker.Single>().map { it.annotation }
            .sortedWith(AnnotationCenterDistanceComparator(map, view))
        // Labels are kept inside the POI safe area, which can differ from the safe area used for
        // camera fitting.
        val poiSafeArea = safeAreaPixels(input.poiSafeArea)
        // Boxes of labels already placed in this render; later, farther markers must avoid them.
        val placed = mutableListOf<ScreenBox>()
        var labels = 0
        // The index is the marker's rank by distance from the view centre.
        val drawn = singles.mapIndexed { index, annotation ->
            val photo = annotation.photoImage?.takeIf { selection != null || index < photoBudget }
            val source = photo?.let(photoLoader::cached)
            // Loading is shown only while the photo is not cached and the loader reports it as in
            // progress.
            val loading = photo != null && source == null && photoLoader.isLoading(photo)
            // A request is made for every chosen photo on each render, and its callback redraws
            // all markers with the trigger "photos".
            photo?.let { photoLoader.request(it) { renderMarkers("photos") } }
            // Expanded markers always ask for a label; others need showLabels, no collapsed flag
            // and room left in the label budget.
            val wantsLabel = annotation.expanded || (input.showLabels && !annotation.labelCollapsed && labels < labelBudget)
            val rendered = iconFor(annotation, source, loading, wantsLabel, poiSafeArea, placed)
            // Only labels that were placed and belong to non-expanded markers count; with a budget
            // of 5, a sixth marker gets no label unless it is expanded.
            if (rendered?.second == true && !annotation.expanded) labels += 1
            // A null image is kept in the pair and skipped when markers are added.
            annotation to rendered?.first
        }
        val labeled = MapPerfLog.now()
        drawn.forEach { (annotation, rendered) ->
            rendered ?: return@forEach
            // Single markers are tagged with a Single wrapper, which the tap handler uses to
            // expand or click.
            markers += addMarker(LatLng(annotation.latitude, annotation.longitude), rendered, zIndexOf(annotation), RenderableMapMarker.Single(annotation))
        }
        renderables.forEach { marker ->
            when (marker) {
                is RenderableMapMarker.Chip -> {
                    // A missing POI type is passed as an empty code to pick the chip's visual
                    // spec.
                    val spec = PoiVisualSpec.fromCode(marker.annotation.poiType.orEmpty())
                    markers += addMarker(LatLng(marker.annotation.latitude, marker.annotation.longitude),
                        poiMarkerFactory.poiNameChip(spec, marker.annotation.title), spec.zIndex, marker)
                }
                is RenderableMapMarker.Cluster -> {
                    val photo = marker.representative.photoImage
                    photo?.let { photoLoader.request(it) { renderMarkers("photos") } }
                    val source = photo?.let(photoLoader::cached)
                    // The cluster image shows the member count and the representative's photo, or
                    // its loading state.
                    val rendered = poiMarkerFactory.cluster(marker.annotations.size, marker.representative, source,
                        loading = photo != null && source == null && photoLoader.isLoading(photo))
                    // The cluster sits at the average of its members' coordinates, at z 50.
                    markers += addMarker(marker.center, rendered, CLUSTER_Z, marker)
                }
                is RenderableMapMarker.Single -> Unit
            }
        }
        // Bubbles are added last and go into markers, so the next render removes them too.
        renderRegionBubbles(input)
        val marked = MapPerfLog.now()
        MapPerfLog.render(
            trigger, shown.size, renderables.count { it is RenderableMapMarker.Cluster }, singles.size,
            start, removed, clustered, labeled, marked,
        )
    }

    /** Groups POIs that crowd each other on screen; groups under [RouteMapInput.poiClusterMinSize] stay single markers. */
    private fun cluster(input: RouteMapInput, pois: List<MapAnnotation>): List<RenderableMapMarker> {
        // Screen positions come from the projection at the current camera, so clusters change as
        // the user zooms or pans.
        if (pois.isEmpty()) return emptyList()
        val screen = pois.map { it to map.projection.toScreenLocation(LatLng(it.latitude, it.longitude)) }
        val groups = when (val mode = input.poiClusterMode) {
            PoiClusterMode.Legacy -> {
                val distance = MapMarkerVisualPolicy.MINIMUM_CENTER_DISTANCE_DP * density
                // A POI without an id is keyed by its coordinates as a text pair; a cluster may
                // span at most three times the minimum centre distance.
                clusterByScreenProximity(
                    screen.map { (poi, point) -> ScreenClusterPoint(poi, poi.id ?: "${poi.latitude},${poi.longitude}", point.x.toFloat(), point.y.toFloat()) },
                    distance,
                    maxClusterExtentPx = distance * MAX_CLUSTER_EXTENT_FACTOR,
                )
            }
            is PoiClusterMode.Leader -> clusterByLeader(
                // Markers with an image lead first, so a cluster shows a picture where one exists.
                screen.sortedBy { !it.first.hasUsableImage() }.map { (poi, point) -> LeaderClusterPoint(poi, point.x.toFloat(), point.y.toFloat()) },
                mode.minimumCenterDistanceDp * density,
            ).map { it.members }
        }
        return groups.flatMap { group ->
            val representative = MapMarkerVisualPolicy.stableRepresentative(group)
            // The minimum is raised to at least 2, so a lone POI never becomes a cluster; a group
            // without a representative also stays as single markers.
            if (group.size < input.poiClusterMinSize.coerceAtLeast(2) || representative == null) {
                group.map { RenderableMapMarker.Single(it) }
            } else {
                // The cluster centre is the plain average of member latitudes and longitudes.
                val center = LatLng(group.map { it.latitude }.average(), group.map { it.longitude }.average())
                listOf(RenderableMapMarker.Cluster(group, center, representative))
            }
        }
    }

    /**
     * The marker image of one annotation and whether it carries a label. A POI label is tried
     * beside, flipped and below the pin; the first placement inside the safe area that covers no
     * label placed before it is taken, else the pin goes without one.
     */
    private fun iconFor(
        annotation: MapAnnotation,
        source: android.graphics.Bitmap?,
        loading: Boolean,
        wantsLabel: Boolean,
        safeArea: MapSafeAreaPixels,
        placed: MutableList<ScreenBox>,
    ): Pair<RenderedPoiMarker, Boolean>? {
        // The group falls back from groupNumber to dayNumber and then to 1.
        val group = annotation.groupNumber ?: annotation.dayNumber ?: 1
        val pinImages = annotation.pinImages
        // Branches are checked top to bottom; only branch labels, name chips and successful label
        // placements report true in the pair.
        return when {
            annotation.tripPlanV4Marker -> poiMarkerFactory.planEditorMarker(annotation) to false
            annotation.kind == MapAnnotation.Kind.START || annotation.kind == MapAnnotation.Kind.END ->
                poiMarkerFactory.anchor(annotation.kind)?.let { it to false }
            annotation.kind == MapAnnotation.Kind.DAY -> poiMarkerFactory.dayPin(annotation.dayNumber ?: annotation.sequence ?: 1) to false
            annotation.kind == MapAnnotation.Kind.BRANCH ->
                if (wantsLabel && annotation.title.isNotBlank()) poiMarkerFactory.branchLabel(group, annotation.title) to true
                else poiMarkerFactory.branchDot(group) to false
            annotation.kind == MapAnnotation.Kind.ROUTE -> poiMarkerFactory.routeDot(annotation.selected) to false
            annotation.kind == MapAnnotation.Kind.PENDING_STOP -> poiMarkerFactory.pendingStop(group) to false
            annotation.kind == MapAnnotation.Kind.CANDIDATE -> poiMarkerFactory.candidatePin(
                annotation.poiType?.let(PoiVisualSpec::fromCode), annotation.selected,
                calloutTitle = annotation.title.takeIf { annotation.selected }, calloutDistance = annotation.description,
            ) to false
            annotation.nameLabel -> poiMarkerFactory.poiNameChip(PoiVisualSpec.fromCode(annotation.poiType.orEmpty()), annotation.title) to true
            // An expanded annotation skips this branch even when it has pin images, so it is drawn
            // as a labelled POI.
            pinImages != null && !annotation.expanded -> {
                // The pin image variant follows the night flag read when the scene was built.
                val image = pinImages.forTheme(night)
                val pin = photoLoader.cached(image)
                if (pin == null) photoLoader.request(image) { renderMarkers("photos") }
                // Until the pin image is cached, a POI marker in its loading state stands in for
                // it; the request's callback redraws once it arrives.
                pin?.let { pinMarkerFactory.pin(image, it, annotation.selected) to false }
                    ?: poiMarkerFactory.poi(annotation, null, showSequence = true, showLabel = false, loading = true)?.let { it to false }
            }
            else -> {
                if (wantsLabel) {
                    val point = map.projection.toScreenLocation(LatLng(annotation.latitude, annotation.longitude))
                    // One candidate image is made for each of the three placements, in the order
                    // of LABEL_PLACEMENTS.
                    val options = LABEL_PLACEMENTS.mapNotNull { placement ->
                        poiMarkerFactory.poi(annotation, source, showSequence = true, showLabel = true, placement = placement, loading = loading)
                            ?.let { placement to it }
                    }.toMap()
                    // A candidate is free when its screen box, measured at the marker's anchor
                    // point, touches no label placed earlier in this render.
                    val free = options.filter { (_, marker) -> placed.none { it.intersects(boxOf(point, marker)) } }
                    // Only free candidates are offered, together with the anchor's screen point,
                    // the view size and the safe area; a returned placement is then looked up in
                    // the full map of options.
                    val placement = MapFloatingOverlayPlacementPolicy.resolve(
                        point.x.toFloat(), point.y.toFloat(), view.width, view.height,
                        free.map { (placement, marker) ->
                            MapOverlayCandidate(placement, marker.descriptor.width, marker.descriptor.height, marker.anchorU, marker.anchorV)
                        },
                        safeArea,
                    )
                    // A chosen placement records its box, so later labels avoid it.
                    options[placement]?.let { marker ->
                        placed += boxOf(point, marker)
                        return marker to true
                    }
                }
                // With no label wanted or no placement found, the pin is drawn without a label.
                poiMarkerFactory.poi(annotation, source, showSequence = true, showLabel = false, loading = loading)?.let { it to false }
            }
        }
    }

    // The anchor fractions give the top-left corner; with width 100, anchorU 0.5 and x 300, the
    // box runs from 250 to 350.
    private fun boxOf(point: Point, marker: RenderedPoiMarker): ScreenBox {
        val left = point.x - marker.descriptor.width * marker.anchorU
        val top = point.y - marker.descriptor.height * marker.anchorV
        return ScreenBox(left, top, left + marker.descriptor.width, top + marker.descriptor.height)
    }

    // Start and end markers sit at 90; other markers take their POI spec's z or 40 without a type.
    // Expanded or selected adds 100, so a selected untyped marker sits at 140.
    private fun zIndexOf(annotation: MapAnnotation): Float {
        val base = when (annotation.kind) {
            MapAnnotation.Kind.START, MapAnnotation.Kind.END -> ANCHOR_Z
            else -> annotation.poiType?.let { PoiVisualSpec.fromCode(it).zIndex } ?: 40f
        }
        return base + if (annotation.expanded || annotation.selected) SELECTED_Z_BOOST else 0f
    }

    /** Region bubbles are pushed apart on screen (selected ones stay put) before they are placed. */
    private fun renderRegionBubbles(input: RouteMapInput) {
        // No bubbles means no projection work and nothing added.
        if (input.regionBubbles.isEmpty()) return
        val rendered = input.regionBubbles.map { poiMarkerFactory.regionBubble(it.name, it.count, it.selected) }
        val points = input.regionBubbles.map { map.projection.toScreenLocation(LatLng(it.latitude, it.longitude)) }
        // Each footprint gives the distance from the anchor to every edge of the image. Larger
        // counts weigh more, selected bubbles are pinned, and shifts are limited to 48dp with a
        // 4dp gap.
        val shifts = RegionBubbleSpread.resolve(
            input.regionBubbles.indices.map { i ->
                val marker = rendered[i]
                val width = marker.descriptor.width.toFloat()
                val height = marker.descriptor.height.toFloat()
                RegionBubbleSpread.Footprint(
                    points[i].x.toFloat(), points[i].y.toFloat(),
                    width * marker.anchorU, height * marker.anchorV, width * (1 - marker.anchorU), height * (1 - marker.anchorV),
                    weight = input.regionBubbles[i].count.coerceAtLeast(1).toFloat(),
                    pinned = input.regionBubbles[i].selected,
                )
            },
            gapPx = 4f * density,
            maxShiftPx = 48f * density,
        )
        input.regionBubbles.forEachIndexed { i, bubble ->
            val position = map.projection.fromScreenLocation(Point((points[i].x + shifts[i].dx).toInt(), (points[i].y + shifts[i].dy).toInt()))
            // Bubbles sit at z 60, and selected ones at 160.
            markers += addMarker(position, rendered[i], REGION_Z + if (bubble.selected) SELECTED_Z_BOOST else 0f, bubble)
        }
    }

    // Returns true when the tap was handled here. The elevation focus marker is tagged with a bare
    // MapAnnotation, so its taps fall to the else branch and return false.
    private fun onMarkerTap(tag: Any?): Boolean {
        when (tag) {
            is MapRegionBubble -> callbacks.onRegionBubbleClick?.invoke(tag.name)
            is RenderableMapMarker.Cluster -> splitCluster(tag)
            is RenderableMapMarker.Chip -> (callbacks.onAnnotationLabelClick ?: callbacks.onAnnotationClick)(tag.annotation)
            is RenderableMapMarker.Single -> {
                val annotation = tag.annotation
                // Expansion needs an expand callback, a marker id and the NORMAL kind; other
                // markers always go straight to onAnnotationClick.
                val expandable = input?.expandable == true && annotation.id != null &&
                    annotation.kind == MapAnnotation.Kind.NORMAL
                // The first tap on an expandable marker expands it and redraws; a tap on the
                // already expanded marker is passed on as a click.
                if (expandable && annotation.id != interaction.expandedId) {
                    interaction.expandedId = annotation.id
                    callbacks.onMarkerExpanded?.invoke(annotation)
                    renderMarkers("expand")
                } else {
                    callbacks.onAnnotationClick(annotation)
                }
            }
            else -> return false
        }
        return true
    }

    // A tap on empty map first collapses any expanded marker, then always calls onMapClick.
    private fun onMapTap() {
        if (interaction.expandedId != null) {
            interaction.expandedId = null
            callbacks.onMarkerCollapsed?.invoke()
            renderMarkers("collapse")
        }
        callbacks.onMapClick?.invoke()
    }

    /** Zooms in on a cluster just far enough for its members to spread over half the view. */
    private fun splitCluster(cluster: RenderableMapMarker.Cluster) {
        // The members' screen positions at the current camera give the cluster's spread in pixels.
        val points = cluster.annotations.map { map.projection.toScreenLocation(LatLng(it.latitude, it.longitude)) }
        // The span is the larger of the horizontal and vertical extents of the members.
        val span = max(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y }).toFloat()
        // The new zoom comes from the current zoom, that span, the shorter side of the view and
        // the map's maximum zoom.
        val zoom = clusterSplitZoom(map.cameraPosition.zoom, span, min(view.width, view.height).toFloat(), map.maxZoomLevel)
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.focus, zoom), MapMarkerVisualPolicy.ANIMATION_DURATION_MS)
    }

    private companion object {
        /**
         * The order here is the order in which label placements are built and offered.
         */
        val LABEL_PLACEMENTS = listOf(MapLabelPlacement.Default, MapLabelPlacement.HorizontalFlip, MapLabelPlacement.Below)
        const val FIT_BASE_PADDING_DP = 24f
        const val FOCUS_ZOOM = 12f
        const val SINGLE_POINT_ZOOM = 13f
        const val MAX_CLUSTER_EXTENT_FACTOR = 3f
        const val CLUSTER_Z = 50f
        const val REGION_Z = 60f
        const val ANCHOR_Z = 90f
        const val SELECTED_Z_BOOST = 100f
        /**
         * The z values layer the map from POIs at 40 up through clusters, regions and anchors;
         * selected items gain 100, and the elevation marker at 300 sits above them all.
         */
        const val ELEVATION_Z = 300f
    }
}

/**
 * Links camera movement to marker redraws and to the composable's callbacks; it is built once per
 * scene.
 */
private class RouteMapCameraChangeListener(
    private val renderMarkers: (String) -> Unit,
    private val map: AMap,
    private val latestOnCameraIdle: State<((MapInitialCamera) -> Unit)?>,
    private val latestOnViewportBoundsChanged: State<((MapViewportBounds) -> Unit)?>,
) : AMap.OnCameraChangeListener {
    /**
     * Nothing happens while the camera moves; markers are redrawn only when it settles.
     */
    override fun onCameraChange(position: CameraPosition?) = Unit

    override fun onCameraChangeFinish(position: CameraPosition?) {
        // Markers are re-rendered before either callback runs.
        renderMarkers("cameraIdle")
        // The listener may pass a null position, so fall back to the map's current camera.
        val finishedPosition = position ?: map.cameraPosition
        latestOnCameraIdle.value?.invoke(
            MapInitialCamera(
                latitude = finishedPosition.target.latitude,
                longitude = finishedPosition.target.longitude,
                zoom = finishedPosition.zoom,
            ),
        )
        // Bounds come from the projection's visible region, not from the camera position.
        val latLngBounds = map.projection.visibleRegion.latLngBounds
        // The scale is the zoom rounded to the nearest whole level, so 12.6 reports 13.
        latestOnViewportBoundsChanged.value?.invoke(
            MapViewportBounds(
                minLat = latLngBounds.southwest.latitude,
                maxLat = latLngBounds.northeast.latitude,
                minLng = latLngBounds.southwest.longitude,
                maxLng = latLngBounds.northeast.longitude,
                scale = (position ?: map.cameraPosition).zoom.roundToInt(),
            ),
        )
    }
}

/**
 * The cleanup object the disposable effect returns; it holds everything needed to release the map
 * when the effect ends.
 */
private class RouteMapDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val poiMarkerFactory: PoiMarkerBitmapFactory,
    private val pinMarkerFactory: PinImageMarkerFactory,
    private val photoLoader: MapPhotoMarkerLoader,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no lifecycle event reaches it during teardown. The map
        // view is destroyed last, after the marker caches are cleared.
        lifecycleOwner.lifecycle.removeObserver(observer)
        poiMarkerFactory.clear()
        pinMarkerFactory.clear()
        photoLoader.clear()
        mapView.onDestroy()
    }
}

/**
 * Plain vars, not Compose state, so changing them triggers no recomposition.
 */
private class MapCameraFitState(
    var hasFitContent: Boolean = false,
    var initialApplied: Boolean = false,
)

/**
 * 地图标注交互的共享状态：当前展开的标注与已处理过的聚焦、相机、定位 token。
 */
private class MapMarkerInteractionState(
    var expandedId: String? = null,
    var handledFocusToken: Long? = null,
    var handledCameraToken: Long? = null,
    var handledLocateToken: Long = 0L
)

/**
 * Both fields start null and are changed in place.
 */
private class MapSceneMemory(
    var key: List<Any>? = null,
    var elevationMarker: Marker? = null,
)

/**
 * Sorts annotations by their on-screen distance from the view centre at the current projection;
 * renderMarkers uses this order to hand out photos and labels.
 */
private class AnnotationCenterDistanceComparator<T>(
    private val map: AMap,
    private val view: MapView,
) : Comparator<T> {
    /**
     * Orders items nearest the view center first. Any item that is not a MapAnnotation throws
     * ClassCastException.
     */
    override fun compare(first: T, second: T): Int {
        // compareValues sorts in ascending order, so smaller distances, and the -1 of expanded
        // markers, come first.
        return compareValues(
            annotationCenterDistance(first as MapAnnotation),
            annotationCenterDistance(second as MapAnnotation),
        )
    }

    // Expanded annotations sort before all others.
    private fun annotationCenterDistance(annotation: MapAnnotation): Long =
        if (annotation.expanded) {
            -1L
        } else {
            // A real squared distance is never below zero, so -1 always ranks ahead of it.
            annotationCenterDistance(annotation.latitude, annotation.longitude)
        }

    private fun annotationCenterDistance(latitude: Double, longitude: Double): Long {
        val annotationPoint = map.projection.toScreenLocation(LatLng(latitude, longitude))
        // Integer division drops the remainder; a 1081px-wide view gives a centre x of 540.
        val viewCenterX = view.width / 2
        val viewCenterY = view.height / 2
        // Long keeps the squares from overflowing Int; for example, 50000² is 2.5e9.
        val deltaX = (annotationPoint.x - viewCenterX).toLong()
        val deltaY = (annotationPoint.y - viewCenterY).toLong()
        // The squared distance keeps the same order as the true distance, so no square root is
        // needed.
        return deltaX * deltaX + deltaY * deltaY
    }
}

/**
 * A rectangle in screen pixels; boxOf builds one for each placed label, and iconFor checks new
 * labels against them.
 */
private data class ScreenBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Strict comparisons mean boxes that only share an edge do not intersect.
     */
    fun intersects(other: ScreenBox): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}
