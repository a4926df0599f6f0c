/*
 * Renders one row of the offline route list. For the route at the given index it reads delete
 * progress and asset shortcuts from the page state and builds an OfflineManagedRouteCard. Each
 * card callback passes the route's id to a handler supplied at construction. Delete is the
 * exception: it stores the whole route in deleteTargetState instead of calling a handler.
 */
package com.talvedor.lushu.android.features.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OfflineManagedRouteItemContent(
    private val items: List<OfflineManagedRoute>,
    private val state: OfflineManagementPageState,
    private val onOpen: (Int) -> Unit,
    private val onPauseOrCancel: (Int) -> Unit,
    private val onSupplementDownload: (Int) -> Unit,
    private val onCheckForUpdate: (Int) -> Unit,
    private val online: Boolean,
    private val onOpenTextGuide: (Int) -> Unit,
    private val onOpenHighResolutionMap: (Int) -> Unit,
    private val deleteTargetState: MutableState<OfflineManagedRoute?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val route = items[index]
        // The card is busy while its id is in deletingRouteIds, which the view model adds before a
        // delete starts and removes when it ends.
        val deleting = route.routeId in state.deletingRouteIds
        // Routes with no probe result yet, for example before the first probe finishes, fall back
        // to None.
        val assets = state.assetShortcuts[route.routeId] ?: OfflineAssetAvailability.None
        OfflineManagedRouteCard(
            route = route,
            busy = deleting,
            onOpenRoute = { onOpen(route.routeId) },
            onDelete = { deleteTargetState.value = route },
            onPauseOrCancel = { onPauseOrCancel(route.routeId) },
            onSupplementDownload = { onSupplementDownload(route.routeId) },
            onCheckUpdate = { onCheckForUpdate(route.routeId) },
            networkAvailable = online,
            availability = assets,
            onTextGuide = { onOpenTextGuide(route.routeId) },
            onHdMap = { onOpenHighResolutionMap(route.routeId) },
        )
    }
}
