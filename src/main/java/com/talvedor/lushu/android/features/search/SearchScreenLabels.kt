/*
 * Defines fixed Compose content lambdas for the search screen: a progress row, headers for the
 * route, POI and destination groups, a message for an empty group, and two short labels. The item
 * lambdas have LazyItemScope receivers, so they can serve as lazy list item content. The two
 * labels have RowScope receivers, so they must be invoked inside Row-scoped content. None of them
 * reads state or takes parameters, so each one draws the same output every time. Each header hands
 * a title and a PtlsFinalIcon to BrowseSectionHeader.
 */
package com.talvedor.lushu.android.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.ui.components.PtlsFinalIcon
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Stateless composable lambdas shared by the search screen.
@Suppress(
    "ktlint:experimental:function-naming",
    "ktlint:standard:function-naming",
    "ktlint:standard:function-signature",
    "ktlint:standard:no-multi-spaces",
    "ktlint:standard:trailing-comma-on-call-site",
)
object SearchScreenLabels {
    /**
     * The spinner and the text sit side by side, centred vertically with a 10 dp gap between them.
     */
    internal val searchingItem: @Composable LazyItemScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The padding adds 4 dp around the indicator inside the row.
            CircularProgressIndicator(modifier = Modifier.padding(4.dp))
            Text("搜索中")
        }
    }

    /**
     * Renders exactly the same header as routeListHeader.
     */
    internal val groupedRouteHeader: @Composable LazyItemScope.() -> Unit = {
        BrowseSectionHeader(title = "线路", leadingIcon = PtlsFinalIcon.Route)
    }

    internal val poiHeader: @Composable LazyItemScope.() -> Unit = {
        BrowseSectionHeader(title = "游玩点", leadingIcon = PtlsFinalIcon.Pin)
    }

    internal val destinationHeader: @Composable LazyItemScope.() -> Unit = {
        BrowseSectionHeader(title = "目的地", leadingIcon = PtlsFinalIcon.Compass)
    }

    /**
     * This message uses the secondary text colour instead of a header.
     */
    internal val emptyResultItem: @Composable LazyItemScope.() -> Unit = {
        Text("该分类暂无结果", color = PtlsColors.secondaryText)
    }

    /**
     * This header has the same title and icon as groupedRouteHeader, but the two are separate
     * lambdas, so editing one leaves the other unchanged.
     */
    internal val routeListHeader: @Composable LazyItemScope.() -> Unit = {
        BrowseSectionHeader(title = "线路", leadingIcon = PtlsFinalIcon.Route)
    }

    internal val retrySearchLabel: @Composable RowScope.() -> Unit = {
        Text("重新搜索")
    }

    /**
     * This label invites the user to browse popular items and categories.
     */
    internal val browseHotLabel: @Composable RowScope.() -> Unit = {
        Text("看看热门和分类")
    }
}
