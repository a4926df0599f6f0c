/*
 * Renders the pay-orders screen body from an AppPayOrdersUi holder: an optional search row, filter
 * tabs, then exactly one of a loading, offline, error, empty or paged-list view. Data enters only
 * through ui.state, and user actions leave through ui's callbacks plus onOpenRoute, so these
 * composables keep no state of their own. Each list row derives its fading, status colours and
 * action buttons from its AppPayOrderItem. The list asks for the next page once one of its last
 * three rows is composed. OrdersSectionTabs is a separate segmented switch over every
 * OrdersSection entry.
 */
package com.talvedor.lushu.android.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.ui.components.OfflineEmptyState
import com.talvedor.lushu.android.ui.theme.PtlsColors
import com.talvedor.lushu.android.ui.theme.PtlsElevation

/**
 * OrdersSection 的分段切换（活跃项 surfaceCard 底 + 深绿字，非活跃项透明底 + 淡字）。
 */
@Composable
internal fun OrdersSectionTabs(
    selected: OrdersSection,
    onSelect: (OrdersSection) -> Unit,
) {
    // The background is drawn before the 3.dp padding, so the faint capsule forms a track that
    // shows as a thin rim around the tab pills.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(PtlsColors.brandPanel.copy(alpha = 0.06f), CircleShape)
            .padding(3.dp),
    ) {
        // One equal-weight pill is drawn per enum entry in declaration order, so adding an
        // OrdersSection value adds a tab with no other change.
        OrdersSection.entries.forEach { tab ->
            val active = tab == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(CircleShape)
                    .background(if (active) PtlsColors.surfaceCard else Color.Transparent, CircleShape)
                    .clickable(role = androidx.compose.ui.semantics.Role.Tab) { onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tab.title,
                    color = if (active) PtlsColors.brandGreenInk else PtlsColors.tertiaryText,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 「订单」全屏页。复用通用胶囊订单原语
 * （OrderFilterTabs / OrderSmallButton / orderStatusColor / AccountLoading / AccountError）。
 *
 * @param showSearch 是否渲染顶部胶囊搜索条。
 * @param closingOrderId 卡片级取消进行中的单号（该行取消按钮显示「取消中」并禁用）；null=无。
 */
@Composable
internal fun AppPayOrdersBody(
    ui: AppPayOrdersUi,
    showSearch: Boolean,
    closingOrderId: String?,
    onOpenRoute: (routeId: Int) -> Unit,
) {
    val state = ui.state
    // The search row and filter tabs stay visible in every branch below, so the keyword and filter
    // can still be changed from the loading, error or empty views.
    Column(Modifier.fillMaxSize()) {
        if (showSearch) {
            SearchRow(
                keyword = state.keyword,
                onKeywordChange = ui.onKeywordChange,
                onSearch = ui.onSearch,
                placeholder = "搜索订单",
            )
        }
        OrderFilterTabs(current = state.filter, onSelect = ui.onSelectFilter)

        // Branch order matters. Loading is checked first, so an empty list that is loading shows
        // the spinner even if an old error is still set. Offline is tested before the generic
        // error branch. The full-screen states apply only while items is empty; once rows exist,
        // loading and errors move into the list footer.
        when {
            state.loading && state.items.isEmpty() -> AccountLoading()
            state.error != null && state.items.isEmpty() && state.isOffline -> OfflineEmptyState(onRetry = ui.onRetry)
            state.error != null && state.items.isEmpty() -> AccountError(state.error, ui.onRetry)
            state.items.isEmpty() -> {
                // The empty copy depends on both the filter and the applied keyword, not on the
                // keyword being typed, so editing the search field does not change the message
                // until a search runs.
                val copy = appPayEmptyCopy(state.filter, state.appliedKeyword)
                AppPayOrdersEmpty(copy) { ui.onSelectSection(OrdersSection.History) }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by outOrderNo, and Compose rejects duplicate keys in a lazy list,
                // so order numbers must be unique within state.items.
                itemsIndexed(state.items, key = { _, item -> item.outOrderNo }) { index, item ->
                    AppPayOrderRow(
                        item = item,
                        cancelling = closingOrderId == item.outOrderNo,
                        onCancel = { ui.onCancel(item) },
                        onOpenRoute = onOpenRoute,
                    )
                    // Worked example: with 20 items, lastIndex is 19, so rows 17, 18 and 19 each
                    // launch an effect. Reaching the end can therefore call onLoadNextPage up to
                    // three times for one page, and nothing is requested once canLoadMore is
                    // false.
                    if (index >= state.items.lastIndex - 2 && state.canLoadMore) {
                        // The effect is keyed on index, so it runs when the row enters
                        // composition, not on every recomposition. Scrolling the row away and back
                        // can run it again.
                        LaunchedEffect(index) { ui.onLoadNextPage() }
                    }
                }
                // The footer spinner appears under existing rows while more pages load.
                if (state.loading) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = PtlsColors.brandGreenInk)
                        }
                    }
                }
                // An error with rows already shown becomes a 120.dp inline footer that reuses
                // onRetry, so loaded orders stay visible.
                state.error?.let {
                    item { AccountError(it, ui.onRetry, Modifier.height(120.dp)) }
                }
            }
        }
    }
}

/** 空态文案；有 hint 时附带切到「历史」分段的 CTA。 */
@Composable
private fun AppPayOrdersEmpty(copy: AppPayEmptyCopy, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(copy.title, color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // The CTA appears only when a hint exists. Although its label mentions planning a route,
        // it just switches to the History section through the callback passed in by
        // AppPayOrdersBody.
        copy.hint?.let {
            Text(it, Modifier.padding(top = 6.dp), color = PtlsColors.secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center)
            TextButton(onClick = onClick) { Text("去规划路线") }
        }
    }
}

/**
 * 订单行：服务名最多两行省略，右侧状态胶囊按 orderStatusColor 配色。
 */
@Composable
private fun AppPayOrderRow(
    item: AppPayOrderItem,
    cancelling: Boolean,
    onCancel: () -> Unit,
    onOpenRoute: (Int) -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val statusCode = item.status
    // A status that does not parse as a number is passed as null. The returned pair is used as
    // background colour (first) and text colour (second) of the status capsule.
    val statusColor = orderStatusColor(statusCode.toIntOrNull())
    // 状态 2/3/5 的订单整行淡化显示。
    val inactive = statusCode == "2" || statusCode == "3" || statusCode == "5"
    // Copying routeId into a local val lets the null check below smart-cast it to Int inside the
    // click lambda.
    val routeId = item.routeId
    val canCancel = item.canCancel

    // The shadow is applied before the background and with clip = false so it draws outside the
    // rounded card. The final clip keeps child content inside the corners. Alpha fades the whole
    // card, shadow included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (inactive) 0.66f else 1f)
            .shadow(PtlsElevation.soft, shape, clip = false)
            .background(PtlsColors.surfaceCard, shape)
            .clip(shape),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            OrderTypeTile(item.productType)
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        item.title,
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        color = PtlsColors.bodyText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        item.statusText,
                        modifier = Modifier.background(statusColor.first, CircleShape).padding(horizontal = 11.dp, vertical = 4.dp),
                        color = statusColor.second,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 12.sp,
                    )
                }
                // A blank creation time is left out rather than shown as an empty line.
                if (item.createdAt.isNotBlank()) {
                    Text(item.createdAt, Modifier.padding(top = 4.dp), color = PtlsColors.tertiaryText, fontSize = 12.sp)
                }
                Text(
                    item.amountText,
                    Modifier.padding(top = 6.dp),
                    color = if (inactive) PtlsColors.tertiaryText else PtlsColors.bodyText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // The divider and action row appear only when there is at least one button to show.
        if (canCancel || routeId != null) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(PtlsColors.brandPanel.copy(alpha = 0.06f)))
            // 可取消时显示 [取消订单]，有路线时显示 [查看线路]。
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // While this row's order is the one being cancelled, the button is relabelled and
                // disabled, which prevents repeat cancel taps. Other rows stay active because
                // cancelling compares only this item's outOrderNo.
                if (canCancel) OrderSmallButton(if (cancelling) "取消中" else "取消订单", onCancel, primary = true, enabled = !cancelling)
                if (routeId != null) OrderSmallButton("查看线路", { onOpenRoute(routeId) }, primary = true)
            }
        }
    }
}
