/*
 * Pairs a rendered page bitmap with the file, page, viewport size, zoom and pan it was drawn for,
 * so a caller can tell whether it can reuse the bitmap or must render again.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.io.File

internal data class PdfViewportFrame(
    val file: File,
    val pageIndex: Int,
    val viewport: IntSize,
    val zoom: Float,
    val pan: Offset,
    val bitmap: Bitmap
) {
    /**
     * True only when all five inputs equal the stored ones; the bitmap itself is not compared.
     * Zoom and pan use exact float equality, so even a tiny change counts as a mismatch.
     */
    fun matches(
        file: File,
        pageIndex: Int,
        viewport: IntSize,
        zoom: Float,
        pan: Offset
    ): Boolean =
        this.file == file &&
            this.pageIndex == pageIndex &&
            this.viewport == viewport &&
            this.zoom == zoom &&
            this.pan == pan
}
