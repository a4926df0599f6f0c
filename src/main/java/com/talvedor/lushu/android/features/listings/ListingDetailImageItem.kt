/*
 * Draws one image row in a lazy list. The item at the given index is cast to a String URL and
 * loaded with Coil's AsyncImage. The image fills the row width and scales to match it. The error
 * callback is the only link back to the caller's state.
 */
package com.talvedor.lushu.android.features.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

import com.talvedor.lushu.android.ui.theme.PtlsColors

// Image background is PtlsColors.secondaryBackground; a load error while detail image slices are in use
// marks the slices as failed.
class ListingDetailImageItem(val items: List<*>, val unsafeDetail: ListingDetailData, val detailSliceLoadFailed: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a String, so callers must
        // route only URL items here.
        val imageUrl = items[index] as String
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "图文详情",
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PtlsColors.secondaryBackground),
                            contentScale = ContentScale.FillWidth,
                            onError = remember(unsafeDetail, detailSliceLoadFailed) {
                                { _: AsyncImagePainter.State.Error ->
                                    if (unsafeDetail.usesDetailImageSlices) {
                                        // The flag is set only in slice mode, so a failing single
                                        // long image leaves it unchanged. The remember keys keep
                                        // one callback across recompositions until the detail or
                                        // the state object changes.
                                        detailSliceLoadFailed.value = true
                                    }
                                }
                            },
                        )
    }
}
