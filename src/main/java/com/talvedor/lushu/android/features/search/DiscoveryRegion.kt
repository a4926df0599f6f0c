/*
 * Holds a region's name and its count of published routes.
 */
package com.talvedor.lushu.android.features.search

data class DiscoveryRegion(
    val name: String,
    val publishedRouteCount: Int,
)
