package ovh.plrapps.mapcompose.api

import ovh.plrapps.mapcompose.ui.state.MapState

/** Register a listener for live tile loading telemetry. */
fun MapState.setTileDetailObserver(observer: ((TileDetailSnapshot) -> Unit)?) {
    tileDetailObserver = observer
    // Retries return false until the next snapshot arrives.
    lastTileDetailSnapshot = null
}

/**
 * Requests that all failed-and-still-visible tile cells from [snapshot] be refetched.
 * The latest callback snapshot of the same generation is used for the current visible set.
 */
suspend fun MapState.retryFailedVisibleTiles(snapshot: TileDetailSnapshot): Boolean {
    val current = lastTileDetailSnapshot ?: return false
    if (current.generation != snapshot.generation) return false
    // Retries only cells failed in both snapshots, skipping tiles since drawn or scrolled out of
    // view.
    val cells = snapshot.failed intersect current.failed
    return tileCanvasState.retryFailedTiles(cells).also { accepted ->
        if (accepted) lastTileDetailSnapshot = null
    }
}
