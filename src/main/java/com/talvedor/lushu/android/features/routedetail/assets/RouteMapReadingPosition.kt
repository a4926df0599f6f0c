/*
 * Holds a map view position as fractional x and y plus a zoom scale, and converts it to and from
 * comma-separated text, returning null for malformed or out-of-range input.
 */
package com.talvedor.lushu.android.features.routedetail.assets

data class RouteMapReadingPosition(val x: Double, val y: Double, val scale: Float) {
    fun valid(): Boolean = x.isFinite() && y.isFinite() && scale.isFinite() && x in 0.0..1.0 && y in 0.0..1.0 && scale > 0 && scale <= 4f

    fun encode(): String = "$x,$y,$scale"

    companion object {
        fun decode(value: String?): RouteMapReadingPosition? {
            if (value == null) return null
            val parts = value.split(',')
            if (parts.size != 3) return null
            val x = parts[0].toDoubleOrNull() ?: return null
            val y = parts[1].toDoubleOrNull() ?: return null
            val scale = parts[2].toFloatOrNull() ?: return null
            // Parsed values must still pass valid(), so "0.5,2.0,1.0" decodes to null because y
            // exceeds 1.
            return RouteMapReadingPosition(x, y, scale).takeIf { it.valid() }
        }
    }
}
