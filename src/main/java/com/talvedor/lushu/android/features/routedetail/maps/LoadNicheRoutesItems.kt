package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun RouteOverviewMapViewModel.loadNicheRoutesItems(
    scope: CoroutineScope,
    nicheDays: List<MapGameDay>,
    api: PtlsApiService,
    guideId: Int,
): List<MapGameNicheItem> {
    // Each niche day loads concurrently, and awaitAll returns items in the same order as
    // nicheDays.
    val loadDeferreds = nicheDays.map { day ->
        scope.async {
            loadNicheItem(api, guideId, day)
        }
    }
    return loadDeferreds.awaitAll()
}
