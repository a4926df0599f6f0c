/*
 * Draws the featured route card for one lazy-list slot. It looks up the item by index, pairs it
 * with any cached cover stored under the route's id, and passes along the shared membership state.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvedor.lushu.android.core.image.ImageAssetSelection

internal class HomeFeaturedCardContent(
    private val items: List<HomeRouteItem>,
    private val cachedFeaturedCovers: Map<Int, ImageAssetSelection>,
    private val membership: HomeMembershipState,
    private val onRouteClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only index 0 is drawn with priority; the remembered click wrapper is rebuilt only when
        // the callback or item changes.
        FeaturedRouteCard(
            item = item,
            coverAsset = cachedFeaturedCovers[item.id],
            membership = membership,
            priority = index == 0,
            onClick = remember(onRouteClick, item) { HomeRouteClick(onRouteClick, item) },
        )
    }
}
