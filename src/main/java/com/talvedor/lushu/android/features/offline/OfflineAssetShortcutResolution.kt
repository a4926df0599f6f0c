/*
 * Shortcut navigation outcome: open route detail, open the given route data, or report the asset
 * unavailable.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.features.routedetail.RouteDetailData

/** Navigation outcome for an offline asset shortcut. */
sealed interface OfflineAssetShortcutResolution {
    data object OpenRouteDetail : OfflineAssetShortcutResolution
    data class Open(val route: RouteDetailData) : OfflineAssetShortcutResolution
    data object Unavailable : OfflineAssetShortcutResolution
}
