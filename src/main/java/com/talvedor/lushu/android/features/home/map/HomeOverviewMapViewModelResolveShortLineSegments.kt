/*
 * Fetches missing short segments for every route in parallel, inside one coroutine launched in
 * viewModelScope.
 */
package com.talvedor.lushu.android.features.home.map

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 并发补取缺失线路的短线段，全部完成后结束。 */
internal fun HomeOverviewMapViewModel.resolveShortLineSegments(
    missing: List<OverviewRouteItem>,
    requestId: Long,
    token: String,
    generation: Long
) {
    viewModelScope.launch {
        // If one async child fails, its siblings are cancelled.
        coroutineScope {
            missing.map { route ->
                async {
                    // This calls the per-route overload, not itself.
                    resolveShortLineSegments(route, requestId, token, generation)
                }
            }.awaitAll()
        }
    }
}
