/*
 * Load outcome of a long image; only Ready carries a decodable source.
 */
package com.talvedor.lushu.android.features.listings

sealed interface LongImageState {
    data object Failed : LongImageState

    data object Loading : LongImageState

    data class Ready(val source: LongImageSource) : LongImageState
}
