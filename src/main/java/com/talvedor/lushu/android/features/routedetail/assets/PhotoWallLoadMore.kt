/*
 * Passes a load-more request straight to the callback, with no condition.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal fun photoWallLoadMore(onLoadMore: () -> Unit) {
    onLoadMore()
}
