/*
 * Maps an offline route-detail outcome and a requested asset kind to a shortcut result. A loaded
 * route opens the asset, an expired-locked route falls back to the route detail page, and an
 * unavailable outcome stays unavailable.
 */
package com.talvedor.lushu.android.features.offline

import com.talvedor.lushu.android.features.routedetail.RouteDetailData

internal fun resolveOfflineAssetShortcut(
    outcome: OfflineRouteDetailSource.Outcome,
    kind: OfflineAssetKind,
): OfflineAssetShortcutResolution =
    when (outcome) {
        is OfflineRouteDetailSource.Outcome.Loaded -> {
            val route: RouteDetailData = outcome.route
            val included = when (kind) {
                OfflineAssetKind.TEXT_GUIDE -> route.isPDFIncluded
                OfflineAssetKind.HIGH_RESOLUTION_MAP -> route.hasHighResolutionMap
            }
            // Access and asset presence must both hold; e.g. an accessible route without a
            // high-resolution map still yields Unavailable.
            if (route.hasAccess && included) {
                OfflineAssetShortcutResolution.Open(route)
            } else {
                OfflineAssetShortcutResolution.Unavailable
            }
        }
        is OfflineRouteDetailSource.Outcome.ExpiredLocked ->
            OfflineAssetShortcutResolution.OpenRouteDetail
        OfflineRouteDetailSource.Outcome.Unavailable ->
            OfflineAssetShortcutResolution.Unavailable
    }
