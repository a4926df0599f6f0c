/*
 * Holds one search route card with display-ready text, a normalized cover URL and optional metrics
 * and image variant.
 */
package com.talvedor.lushu.android.features.search

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.RouteCardMetrics

data class SearchRouteItem(
    val id: Int,
    val title: String,
    val subtitle: String,
    val coverUrl: String?,
    val priceText: String,
    val metrics: RouteCardMetrics? = null,
    val coverImage: ImageAssetSelection? = null,
)
