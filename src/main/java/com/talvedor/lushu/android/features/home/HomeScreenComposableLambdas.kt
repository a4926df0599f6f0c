/*
 * Footer items for the recommendation list: one shows a compact loading-more message, the other a
 * compact no-more-recommendations message.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val loadingMoreRecommendationsItem: @Composable LazyItemScope.() -> Unit = {
    CompactState("更多推荐加载中")
}

internal val noMoreRecommendationsItem: @Composable LazyItemScope.() -> Unit = {
    CompactState("暂无更多推荐")
}
