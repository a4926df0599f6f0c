// Stand-in for the AMap SDK's map model classes (com.amap.api.maps.model). The SDK's renderer is
// native and does not run here, so the app builds against this small replacement: plain values for
// coordinates, bounds and camera, and in-memory markers and polylines that MapView draws simply.
// Only the classes and members the project calls are here.
package com.amap.api.maps.model

import android.graphics.Bitmap
import com.amap.api.maps.AMap

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    fun contains(point: LatLng): Boolean =
        point.latitude in southwest.latitude..northeast.latitude &&
            point.longitude in southwest.longitude..northeast.longitude

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no points included" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
            )
        }
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float)

class VisibleRegion(val latLngBounds: LatLngBounds)

/** A marker or texture image; recycle() frees the bitmap, width and height stay known. */
class BitmapDescriptor internal constructor(bitmap: Bitmap) {
    var bitmap: Bitmap? = bitmap
        private set
    val width: Int = bitmap.width
    val height: Int = bitmap.height

    fun recycle() {
        bitmap?.recycle()
        bitmap = null
    }
}

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f
    internal var zIndex = 0f

    fun position(value: LatLng) = apply { position = value }
    fun icon(value: BitmapDescriptor) = apply { icon = value }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(value: Float) = apply { zIndex = value }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "marker without position" }
    internal val icon = options.icon
    internal val anchorU = options.anchorU
    internal val anchorV = options.anchorV
    internal val zIndex = options.zIndex
    private var tag: Any? = null

    fun setObject(value: Any?) { tag = value }
    fun getObject(): Any? = tag
    fun remove() = map.remove(this)
}

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var width = 10f
    internal var color = 0xFF000000.toInt()
    internal var zIndex = 0f
    internal var dotted = false
    internal var texture: BitmapDescriptor? = null

    fun addAll(values: Iterable<LatLng>) = apply { points += values }
    fun width(value: Float) = apply { width = value }
    fun color(value: Int) = apply { color = value }
    fun zIndex(value: Float) = apply { zIndex = value }
    fun setDottedLine(value: Boolean) = apply { dotted = value }
    fun setCustomTexture(value: BitmapDescriptor) = apply { texture = value }
}

class Polyline internal constructor(private val map: AMap, internal val options: PolylineOptions) {
    val points: List<LatLng> get() = options.points

    fun remove() = map.remove(this)
}
