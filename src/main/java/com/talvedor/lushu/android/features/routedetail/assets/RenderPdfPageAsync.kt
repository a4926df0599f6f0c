/*
 * Renders one page of file at a fixed width of 1400, returning renderPdfPage's bitmap or null.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.Bitmap
import java.io.File

internal suspend fun renderPdfPageAsync(file: File, index: Int): Bitmap? {
    return renderPdfPage(file, index, 1400)
}
