package com.talvedor.lushu.android.core.map

/**
 * Plain vars, not Compose state, so changing them triggers no recomposition.
 */
private class MapCameraFitState(
    var hasFitContent: Boolean = false,
    var initialApplied: Boolean = false,
)
