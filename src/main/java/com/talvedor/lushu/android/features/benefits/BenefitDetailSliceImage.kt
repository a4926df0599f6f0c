/*
 * Renders one detail image in a lazy list. The item at index is treated as an image address and
 * loaded at full width, scaled to fill that width. A load error sets sliceFailure to true, and
 * nothing here sets it back.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

@Composable
private fun LazyItemScope.BenefitDetailSliceImage(
    items: List<Any>,
    index: Int,
    sliceFailure: MutableState<Boolean>
) {
    // The cast throws if this entry is not a String, so only image entries may be routed here.
    val slice = items[index] as String
    AsyncImage(
        model = slice,
        contentDescription = "商品详情图",
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
        onError = { sliceFailure.value = true }
    )
}
