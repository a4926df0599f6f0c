/*
 * Suspending wrapper that invokes onLoadMore once on the calling coroutine.
 */
package com.talvedor.lushu.android.features.listings

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadMore(onLoadMore: () -> Unit) = onLoadMore()
