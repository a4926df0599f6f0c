/*
 * Holds the display data for one home recommendation card; only id, title, subtitle, cover URL,
 * price text and free flag have no defaults.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.RouteCardMetrics
import com.talvedor.lushu.android.core.network.RouteTagGroup

data class HomeRouteItem(
  val id: Int,
  val title: String,
  val subtitle: String,
  val coverURL: String?,
  val priceText: String,
  val isFree: Boolean,
  val coverImage: ImageAssetSelection? = null,
  val thumbnailImage: ImageAssetSelection? = null,
  val tagGroups: List<RouteTagGroup> = emptyList(),
  val metrics: RouteCardMetrics? = null,
  val region: String? = null,
  val hasExplicitPricing: Boolean = true,
  val kind: HomeRecommendKind = HomeRecommendKind.Route,
) {
  /**
   * Joins kind and id, so items of different kinds that share an id still get distinct keys, such
   * as Route-7.
   */
  val stableKey: String
    get() = "${kind.name}-$id"
}
