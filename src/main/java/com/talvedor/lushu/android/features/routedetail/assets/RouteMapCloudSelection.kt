/*
 * Result of picking the current record, plus whether an older version exists.
 */
package com.talvedor.lushu.android.features.routedetail.assets

internal data class RouteMapCloudSelection(
    val current: RouteMapCloudRecord?,
    val hasOlderVersion: Boolean
)
