/*
 * Adapts a Flow of page indices into onOpenPage calls, passing each collected index on unchanged.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.coroutines.flow.FlowCollector

internal class PdfContinuousPagesCollector(
    private val onOpenPage: (Int) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onOpenPage(value)
    }
}
