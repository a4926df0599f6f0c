/*
 * Holds fixed Compose content lambdas for slot parameters: Chinese button labels (back, refresh,
 * retry, load more, close, previous, next), an empty-list message and a circular progress spinner.
 * Each one is a val on a singleton object, so it is built once and every caller reuses the same
 * lambda instance.
 */
package com.talvedor.lushu.android.features.routedetail.poi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MyPoiCommentsScreenSlots {
    val backText: @Composable RowScope.() -> Unit =
        {
            Text("返回")
        }

    val refreshText: @Composable RowScope.() -> Unit =
        {
            Text("刷新")
        }

    /**
     * Unlike the RowScope labels, this value and loadingIndicator take a LazyItemScope receiver,
     * so they fit as the body of a lazy list item rather than as row content.
     */
    val emptyComments: @Composable LazyItemScope.() -> Unit =
        {
            Text("暂无留言")
        }

    val retryText: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }

    val loadingIndicator: @Composable LazyItemScope.() -> Unit =
        {
            CircularProgressIndicator()
        }

    val loadMoreText: @Composable RowScope.() -> Unit =
        {
            Text("加载更多")
        }

    val closeText: @Composable RowScope.() -> Unit =
        {
            Text("关闭")
        }

    val previousText: @Composable RowScope.() -> Unit =
        {
            Text("上一张")
        }

    val nextText: @Composable RowScope.() -> Unit =
        {
            Text("下一张")
        }
}
