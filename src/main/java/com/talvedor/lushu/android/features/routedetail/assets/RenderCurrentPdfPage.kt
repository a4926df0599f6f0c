/*
 * Renders the page that pageIndex holds at call time, at baseWidth, from the ready document's
 * file, and may return null.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState

internal suspend fun renderCurrentPdfPage(
    state: TextGuideState.Ready,
    baseWidth: Int,
    pageIndex: MutableIntState
): Bitmap? {
    return renderPdfPage(state.file, pageIndex.intValue, baseWidth)
}
