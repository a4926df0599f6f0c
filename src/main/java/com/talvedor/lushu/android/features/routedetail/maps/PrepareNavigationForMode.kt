/*
 * A suspend wrapper that passes its inputs by name to prepareMapGameNavigation, supplying
 * navigationMode as that function's mode, and returns that function's result.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context

/**
 * Forwards every argument unchanged to prepareMapGameNavigation, in its order.
 */
internal suspend fun prepareNavigationForMode(
    context: Context,
    target: MapGameNavigationTarget,
    offline: Boolean,
    navigationMode: MapGameNavigationMode,
    ids: List<String>
): MapGamePreparedNavigation {
    return prepareMapGameNavigation(
        context = context,
        target = target,
        mode = navigationMode,
        ids = ids,
        offline = offline
    )
}
