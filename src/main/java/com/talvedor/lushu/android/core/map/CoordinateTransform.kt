/*
 * Converts between WGS-84 and GCJ-02. The forward direction adds the offset from offset(), an arc
 * length around a fixed origin that is turned into degrees with the ellipsoid's radii. The reverse
 * has no closed form, so it applies the forward transform and subtracts the error. Both directions
 * leave points outside a latitude and longitude rectangle unchanged.
 */
package com.talvedor.lushu.android.core.map

import com.amap.api.maps.model.LatLng
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 ⇄ GCJ-02 (the offset datum that maps in mainland China use), by the published offset
 * formula on the Krasovsky ellipsoid. Points outside China are returned unchanged.
 */
object CoordinateTransform {
    private const val A = 6378245.0
    private const val EE = 0.006693421622965943

    fun wgs84ToGcj02(latitude: Double, longitude: Double): LatLng {
        if (outsideChina(latitude, longitude)) return LatLng(latitude, longitude)
        val (dLat, dLng) = offset(latitude, longitude)
        return LatLng(latitude + dLat, longitude + dLng)
    }

    /** Inverse by fixed-point iteration: the offset at the estimate is taken off until it settles. */
    fun gcj02ToWgs84(latitude: Double, longitude: Double): LatLng {
        if (outsideChina(latitude, longitude)) return LatLng(latitude, longitude)
        var lat = latitude
        var lng = longitude
        // Runs up to ten passes, stopping early once both errors are under 1e-9 degrees; otherwise
        // the tenth estimate is returned.
        repeat(10) {
            val shifted = wgs84ToGcj02(lat, lng)
            val errLat = shifted.latitude - latitude
            val errLng = shifted.longitude - longitude
            lat -= errLat
            lng -= errLng
            if (abs(errLat) < 1e-9 && abs(errLng) < 1e-9) return LatLng(lat, lng)
        }
        return LatLng(lat, lng)
    }

    /**
     * A plain rectangle test, not a border outline.
     */
    private fun outsideChina(latitude: Double, longitude: Double): Boolean =
        longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271

    private fun offset(latitude: Double, longitude: Double): Pair<Double, Double> {
        val x = longitude - 105.0
        val y = latitude - 35.0
        val waves = 20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (waves + 20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI) + 160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (waves + 20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI) + 150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        // magic is 1 − EE·sin²φ. A(1−EE)/magic^1.5 is the meridian radius and A/√magic·cos φ the
        // parallel radius, so multiplying by 180/(R·π) turns each arc length into degrees.
        val radLat = latitude / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        return dLat to dLng
    }
}
