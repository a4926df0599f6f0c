/*
 * Draws a single white chevron near the top of a tall transparent bitmap and exposes it as an AMap
 * BitmapDescriptor.
 */
package com.talvedor.lushu.android.core.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory

/**
 * 路线方向箭头贴图：32×256 的透明位图，顶部绘制一个白色描边的 ^ 形箭头。
 */
internal object DirectionArrowTexture {
    /**
     * The lazy delegate is synchronized, so the bitmap is drawn once on first access and every
     * caller then shares the same descriptor.
     */
    val descriptor: BitmapDescriptor by lazy {
        val width = 32
        val height = 256
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 5f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        val path =
            Path().apply {
                // The stroke runs from x 7.68 at y 26 up to a centered apex at y 10 and back down,
                // so the arrow points toward the top edge and the rest of the 256-pixel height
                // stays transparent.
                moveTo(width * 0.24f, 26f)
                lineTo(width * 0.50f, 10f)
                lineTo(width * 0.76f, 26f)
            }
        Canvas(bitmap).drawPath(path, paint)
        BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
