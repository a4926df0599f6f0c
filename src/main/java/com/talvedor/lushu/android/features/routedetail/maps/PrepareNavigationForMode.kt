package com.talvedor.lushu.android.features.routedetail.maps

import android.content.Context

/**
 * Forwards every argument unchanged, only renaming offline to offlineMode.
 */
internal suspend fun prepareNavigationForMode(
    context: Context,
    target: MapGameNavigationTarget,
    offline: Boolean,
    navigationMode: MapGameNavigationMode,
    onlineAvailablePackages: List<String>
): MapGamePreparedNavigation {
    return prepareMapGameNavigation(
        context = context,
        target = target,
        navigationMode = navigationMode,
        onlineAvailablePackages = onlineAvailablePackages,
        offlineMode = offline
    )
}
