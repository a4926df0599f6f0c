/*
 * Holds one preformatted text for when the route was downloaded.
 */
package com.talvedor.lushu.android.features.routedetail

data class RouteDetailOfflineState(
    val downloadedAtText: String,
)
