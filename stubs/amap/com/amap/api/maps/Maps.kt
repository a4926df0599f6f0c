// Stand-in for the AMap SDK's map view (com.amap.api.maps). The SDK draws with a native engine
// that cannot run here (under Robolectric its MapView builds, but the camera never moves, every
// point projects to (0, 0) and destroy fails), so this replacement keeps the camera, markers and
// polylines in memory, projects with Web Mercator (256 px tiles), draws lines and marker images
// on a plain background and turns taps and drags into the SDK's listener calls. There is no
// location device: myLocation is null. Only the members the project calls are here.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

private const val TILE = 256.0

/** World pixel x and y of a point at zoom 0 (Web Mercator). */
private fun worldX(lng: Double) = (lng + 180.0) / 360.0 * TILE
private fun worldY(lat: Double): Double {
    val rad = lat.coerceIn(-85.05, 85.05) * PI / 180.0
    return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * TILE
}
private fun lngOf(x: Double) = x / TILE * 360.0 - 180.0
private fun latOf(y: Double) = atan(kotlin.math.sinh(PI * (1 - 2 * y / TILE))) * 180.0 / PI

/** A camera change, resolved against the camera and the view size when it is applied. */
class CameraUpdate internal constructor(internal val resolve: (CameraPosition, Int, Int) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLng(target: LatLng) = CameraUpdate { camera, _, _ -> camera.copy(target = target) }

    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { _, _, _ -> CameraPosition(target, zoom) }

    /** Fits [bounds] inside the view less the given padding on each side. */
    fun newLatLngBoundsRect(bounds: LatLngBounds, left: Int, right: Int, top: Int, bottom: Int) =
        CameraUpdate { camera, width, height ->
            val x0 = worldX(bounds.southwest.longitude)
            val x1 = worldX(bounds.northeast.longitude)
            val y0 = worldY(bounds.northeast.latitude)
            val y1 = worldY(bounds.southwest.latitude)
            val availableW = (width - left - right).coerceAtLeast(1).toDouble()
            val availableH = (height - top - bottom).coerceAtLeast(1).toDouble()
            val zoom = min(log2(availableW / (x1 - x0).coerceAtLeast(1e-9)), log2(availableH / (y1 - y0).coerceAtLeast(1e-9)))
                .toFloat().coerceIn(AMap.MIN_ZOOM, AMap.MAX_ZOOM)
            val scale = 2.0.pow(zoom.toDouble())
            // The bounds' centre sits at the centre of the padded area, so the view centre is
            // shifted by half the padding difference on each axis.
            val cx = (x0 + x1) / 2 - (left - right) / 2.0 / scale
            val cy = (y0 + y1) / 2 - (top - bottom) / 2.0 / scale
            if (width <= 0 || height <= 0) camera else CameraPosition(LatLng(latOf(cy), lngOf(cx)), zoom)
        }
}

class Projection internal constructor(private val map: AMap) {
    fun toScreenLocation(point: LatLng): Point {
        val (x, y) = map.screenOf(point)
        return Point(x.toInt(), y.toInt())
    }

    fun fromScreenLocation(point: Point): LatLng = map.pointAt(point.x.toDouble(), point.y.toDouble())

    val visibleRegion: VisibleRegion
        get() = VisibleRegion(
            LatLngBounds(map.pointAt(0.0, map.view.height.toDouble()), map.pointAt(map.view.width.toDouble(), 0.0)),
        )
}

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    internal var gesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) { gesturesEnabled = enabled }
}

class AMap internal constructor(internal val view: MapView) {
    interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition?)
        fun onCameraChangeFinish(position: CameraPosition?)
    }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
    fun interface OnPolylineClickListener { fun onPolylineClick(polyline: Polyline) }
    fun interface OnMapLoadedListener { fun onMapLoaded() }

    var cameraPosition = CameraPosition(LatLng(39.9087, 116.3975), 10f)
        private set
    val projection = Projection(this)
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
        set(value) { field = value; view.invalidate() }
    var isMyLocationEnabled = false
    /** No location device here, so there is never a fix. */
    val myLocation: Location? get() = null
    val maxZoomLevel get() = MAX_ZOOM
    /** Metres one screen pixel spans at the camera's latitude. */
    val scalePerPixel: Float
        get() = (40_075_016.686 * cos(cameraPosition.target.latitude * PI / 180) / (TILE * 2.0.pow(cameraPosition.zoom.toDouble()))).toFloat()

    internal val markers = mutableListOf<Marker>()
    internal val polylines = mutableListOf<Polyline>()
    internal var showsMapText = true
    internal var cameraListener: OnCameraChangeListener? = null
    internal var markerClickListener: OnMarkerClickListener? = null
    internal var mapClickListener: OnMapClickListener? = null
    internal var polylineClickListener: OnPolylineClickListener? = null
    internal var loadedListener: OnMapLoadedListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) { cameraListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnPolylineClickListener(listener: OnPolylineClickListener?) { polylineClickListener = listener }
    fun setOnMapLoadedListener(listener: OnMapLoadedListener?) { loadedListener = listener }
    fun showMapText(show: Boolean) { showsMapText = show }

    /**
     * Unlike the SDK, which needs the native map to be set up through MapView.onCreate first, this
     * stub applies a camera update as soon as it is called.
     */
    fun moveCamera(update: CameraUpdate) = setCamera(update.resolve(cameraPosition, view.width, view.height))

    /** There is no animation here: the camera jumps, and the finish call comes as after a move. */
    @Suppress("UNUSED_PARAMETER")
    fun animateCamera(update: CameraUpdate, durationMs: Long) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers += it; view.invalidate() }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines += it; view.invalidate() }

    fun clear() {
        markers.clear()
        polylines.clear()
        view.invalidate()
    }

    internal fun remove(item: Any) {
        markers.remove(item)
        polylines.remove(item)
        view.invalidate()
    }

    internal fun setCamera(position: CameraPosition) {
        cameraPosition = position.copy(zoom = position.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        cameraListener?.onCameraChange(cameraPosition)
        view.invalidate()
        // Like the SDK, the finish call comes after the move, not inside it.
        handler.post { cameraListener?.onCameraChangeFinish(cameraPosition) }
    }

    internal fun screenOf(point: LatLng): Pair<Double, Double> {
        val scale = 2.0.pow(cameraPosition.zoom.toDouble())
        val target = cameraPosition.target
        return Pair(
            (worldX(point.longitude) - worldX(target.longitude)) * scale + view.width / 2.0,
            (worldY(point.latitude) - worldY(target.latitude)) * scale + view.height / 2.0,
        )
    }

    internal fun pointAt(x: Double, y: Double): LatLng {
        val scale = 2.0.pow(cameraPosition.zoom.toDouble())
        val target = cameraPosition.target
        return LatLng(
            latOf(worldY(target.latitude) + (y - view.height / 2.0) / scale),
            lngOf(worldX(target.longitude) + (x - view.width / 2.0) / scale),
        )
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        internal const val MIN_ZOOM = 3f
        internal const val MAX_ZOOM = 20f
    }
}

class MapView(context: Context) : View(context) {
    val map = AMap(this)
    private var loaded = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean = tap(e.x, e.y).let { true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!map.uiSettings.gesturesEnabled) return false
            map.setCamera(map.cameraPosition.copy(target = map.pointAt(width / 2.0 + dx, height / 2.0 + dy)))
            return true
        }
    })
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (!map.uiSettings.gesturesEnabled) return false
            val camera = map.cameraPosition
            map.setCamera(camera.copy(zoom = camera.zoom + log2(detector.scaleFactor)))
            return true
        }
    })

    @Suppress("UNUSED_PARAMETER")
    fun onCreate(state: Bundle?) = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onDestroy() = map.clear()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!loaded && w > 0 && h > 0) {
            loaded = true
            post { map.loadedListener?.onMapLoaded() }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        return gestures.onTouchEvent(event) || super.onTouchEvent(event)
    }

    /** A tap goes to the topmost marker under it, else to a polyline within 12 px, else to the map. */
    private fun tap(x: Float, y: Float) {
        val marker = map.markers.sortedByDescending { it.zIndex }.firstOrNull { marker ->
            val icon = marker.icon ?: return@firstOrNull false
            val (mx, my) = map.screenOf(marker.position)
            val left = mx - icon.width * marker.anchorU
            val top = my - icon.height * marker.anchorV
            x >= left && x <= left + icon.width && y >= top && y <= top + icon.height
        }
        if (marker != null && map.markerClickListener?.onMarkerClick(marker) == true) return
        val line = map.polylines.sortedByDescending { it.options.zIndex }.firstOrNull { line ->
            line.points.zipWithNext().any { (a, b) -> distanceToSegment(x, y, map.screenOf(a), map.screenOf(b)) <= 12.0 }
        }
        if (line != null && map.polylineClickListener != null) map.polylineClickListener?.onPolylineClick(line)
        else map.mapClickListener?.onMapClick(map.pointAt(x.toDouble(), y.toDouble()))
    }

    private fun distanceToSegment(x: Float, y: Float, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dx = b.first - a.first
        val dy = b.second - a.second
        val length = dx * dx + dy * dy
        val t = if (length == 0.0) 0.0 else (((x - a.first) * dx + (y - a.second) * dy) / length).coerceIn(0.0, 1.0)
        return hypot(x - (a.first + t * dx), y - (a.second + t * dy))
    }

    override fun onDraw(canvas: Canvas) {
        // Satellite mode only changes the plain background colour here, while the SDK shows
        // satellite imagery. The stored flags for map text, zoom controls and my-location are
        // never read when drawing, whereas the SDK hides labels or shows the controls and the
        // location layer.
        canvas.drawColor(if (map.mapType == AMap.MAP_TYPE_SATELLITE) 0xFF3D4A3A.toInt() else 0xFFF1EFE8.toInt())
        map.polylines.sortedBy { it.options.zIndex }.forEach { line ->
            val path = Path()
            line.points.forEachIndexed { index, point ->
                val (px, py) = map.screenOf(point)
                if (index == 0) path.moveTo(px.toFloat(), py.toFloat()) else path.lineTo(px.toFloat(), py.toFloat())
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = line.options.width
            paint.color = line.options.color
            paint.pathEffect = if (line.options.dotted) DashPathEffect(floatArrayOf(line.options.width * 2, line.options.width), 0f) else null
            canvas.drawPath(path, paint)
        }
        paint.pathEffect = null
        map.markers.sortedBy { it.zIndex }.forEach { marker ->
            val bitmap = marker.icon?.bitmap ?: return@forEach
            val (mx, my) = map.screenOf(marker.position)
            canvas.drawBitmap(bitmap, (mx - bitmap.width * marker.anchorU).toFloat(), (my - bitmap.height * marker.anchorV).toFloat(), null)
        }
    }
}
