/*
 * Enumerates the roles a file in an offline package can carry, including UNKNOWN.
 */
package com.talvedor.lushu.android.features.offline

enum class OfflineFileRole {
    ROUTE,
    JOURNEY_LIST,
    POI_LIST,
    ROUTE_ELEVATION,
    DAY_DETAIL,
    DAY_POIS,
    DAY_STOPS,
    DAY_ELEVATION,
    DAY_TRACK,
    TILE_CONFIG,
    GUIDE_PDF,
    GUIDE_IMAGE,
    MAP_TILE,
    MAP_IMAGE,
    UNKNOWN
}
