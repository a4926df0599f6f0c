/*
 * Saves every reading position emitted by a flow into the store, in arrival order.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import kotlinx.coroutines.flow.FlowCollector

internal class RouteTileViewerPositionCollector(
    private val positionStore: RouteMapReadingPositionStore,
) : FlowCollector<RouteMapReadingPosition> {
    override suspend fun emit(value: RouteMapReadingPosition) {
        positionStore.save(value)
    }
}
