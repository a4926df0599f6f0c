/*
 * Supplies a lazy-list item body that maps a list position to a page number through items and
 * draws that page of the ready document's file.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PdfContinuousPagesItemContent(
    private val items: List<Int>,
    private val state: TextGuideState.Ready,
    private val onOpenPage: (Int) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items' bounds, or items[index] throws.
        PdfContinuousPage(state.file, items[index], onOpenPage)
    }
}
