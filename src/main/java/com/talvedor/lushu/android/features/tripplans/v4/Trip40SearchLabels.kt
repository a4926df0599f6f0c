/*
 * Fixed composable lambdas that draw the Chinese labels, headers, notes and a progress bar for the
 * trip-plan search and add-card screens. The receiver type decides where each can be passed:
 * RowScope lambdas go into row slots, LazyItemScope lambdas into lazy-list item blocks, and
 * receiver-less ones into any composable. Headers use 17 sp, notes 13 sp and the two "not
 * quotable" tags 12 sp. The rest keep the default Text size.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal val searchBackLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}

internal val searchChangeDayLabel: @Composable RowScope.() -> Unit = {
    Text("换一天")
}

/**
 * fillMaxWidth stretches the bar across the list item instead of leaving it at the indicator's
 * default width.
 */
internal val searchLoadingBar: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

internal val searchRetryLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
}

/**
 * The 80 km in this header is fixed text, so it does not follow any search radius set elsewhere.
 */
internal val nearbyStaysHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "附近的官方住宿 · 80 公里内", 
        fontSize = 17.sp
    )
}

internal val noNearbyStaysNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "附近暂无可选的官方住宿，也可以搜酒店名", 
        fontSize = 13.sp
    )
}

internal val moreOfficialRoutesLabel: @Composable RowScope.() -> Unit = {
    Text("更多官方线路")
}

internal val officialRoutesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "官方线路", 
        fontSize = 17.sp
    )
}

/**
 * Has the same text and size as pointNotQuotableLabel but is a separate value, so each can be
 * edited alone.
 */
internal val summaryNotQuotableLabel: @Composable () -> Unit = {
    Text("暂不可引用", fontSize = 12.sp)
}

internal val officialPointsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "官方的点", 
        fontSize = 17.sp
    )
}

internal val pointNotQuotableLabel: @Composable () -> Unit = {
    Text("暂不可引用", fontSize = 12.sp)
}

internal val noSearchResultsNote: @Composable LazyItemScope.() -> Unit = {
    Text("没有找到，换个地名试试")
}

internal val lookFirstLabel: @Composable RowScope.() -> Unit = {
    Text("先看看")
}

internal val lockedRouteNote: @Composable () -> Unit = {
    Text("这条线路还没解锁，能看有哪些天，解锁后再加进行程。")
}

internal val accessUnknownLabel: @Composable RowScope.() -> Unit = {
    Text("暂时无法确认权限")
}

internal val locationUnconfirmedLabel: @Composable RowScope.() -> Unit = {
    Text("位置待确认")
}

/**
 * Repeats searchBackLabel's text as its own value, so changing one leaves the other as it is.
 */
internal val addCardBackLabel: @Composable RowScope.() -> Unit = {
    Text("返回")
}

internal val addCardChangeDayLabel: @Composable RowScope.() -> Unit = {
    Text("换一天")
}

internal val insertAlongRouteLabel: @Composable () -> Unit = {
    Text("顺路插进去")
}

internal val addAtEndLabel: @Composable () -> Unit = {
    Text("放到最后")
}
