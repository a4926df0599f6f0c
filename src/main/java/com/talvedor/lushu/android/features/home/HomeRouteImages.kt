/*
 * Pairs the optional card and thumbnail image selections for one home route.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.image.ImageAssetSelection

data class HomeRouteImages(
  val card: ImageAssetSelection?,
  val thumbnail: ImageAssetSelection?,
)
