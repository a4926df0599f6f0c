/*
 * On disposal of the tile viewer, records the current map centre and scale, then releases the map
 * state and the image tile session.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import androidx.compose.runtime.DisposableEffectResult
import com.talvedor.lushu.android.features.offline.OfflineImageTileSession
import ovh.plrapps.mapcompose.api.centroidX
import ovh.plrapps.mapcompose.api.centroidY
import ovh.plrapps.mapcompose.api.scale
import ovh.plrapps.mapcompose.ui.state.MapState

internal class RouteTileViewerDisposable(
    private val positionStore: RouteMapReadingPositionStore,
    private val mapState: MapState,
    private val imageTileSession: OfflineImageTileSession,
) : DisposableEffectResult {
    override fun dispose() {
        // The position is read before shutdown so it comes from the live map state.
        positionStore.save(
            RouteMapReadingPosition(
                x = mapState.centroidX,
                y = mapState.centroidY,
                scale = mapState.scale,
            ),
        )
        mapState.shutdown()
        // Closing the tile session last keeps decoding available until the map has stopped.
        imageTileSession.close()
    }
}
