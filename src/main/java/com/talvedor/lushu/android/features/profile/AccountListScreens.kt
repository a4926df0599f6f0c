/*
 * Renders the signed-in account pages with Compose: my routes, orders and reservations, plus the
 * small widgets they share. Each screen collects its view model's state flow, starts the first
 * load from a LaunchedEffect, and then shows exactly one body: a spinner, an offline state, an
 * error, an empty message or a lazy list. While the list is shown, a spinner or error row is added
 * below the items, so paging and failures never hide rows already loaded. Row taps and buttons
 * call back into the view model or into navigation lambdas from the caller. The reservations
 * screen also keeps two pieces of local state, the open detail item and the pending cancel target,
 * which decide whether the detail page and the confirm dialog are shown.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.features.payment.WeChatPayViewModel
import com.talvedor.lushu.android.ui.components.OfflineEmptyState
import com.talvedor.lushu.android.ui.components.PtlsLightTopBar
import com.talvedor.lushu.android.ui.theme.PtlsColors

/** 我的线路：汇总卡、搜索、分页列表；空态引导去逛线路或了解会员。 */
@Composable
fun MyRoutesScreen(
    viewModel: MyRoutesViewModel,
    onBack: () -> Unit,
    onOpenRoute: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenAnnualGift: () -> Unit,
    onOpenClaimGift: () -> Unit,
    onOpenMembership: () -> Unit,
) {
    // The State object is kept, not only its value, because it is handed to MyRoutesItemContent
    // below; `state` is just this composition's snapshot of it.
    val stateDelegate = viewModel.state.collectAsState()
    val state = stateDelegate.value
    // Keyed on the view model, so recomposition does not reload; only a new view model instance
    // triggers another first-page load.
    LaunchedEffect(viewModel) { viewModel.loadFirstPage() }
    // The head card, the search box and the content branch all come from this one value, so they
    // always agree about which state the screen is in.
    val body = myRoutesBody(state)
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        PtlsLightTopBar(title = "我的线路", onBack = onBack)
        if (myRoutesShowsHeadCard(body)) {
            MyRoutesHeadCard(state, onOpenAnnualGift, onOpenClaimGift, onOpenMembership)
        }
        if (myRoutesShowsSearchBox(body, state.appliedKeyword)) {
            SearchRow(state.keyword, viewModel::updateKeyword, viewModel::search, MY_ROUTES_SEARCH_PLACEHOLDER)
        }
        when (body) {
            MyRoutesBody.Loading -> AccountLoading()
            MyRoutesBody.OfflineError -> OfflineEmptyState(onRetry = viewModel::retry)
            // A null error becomes an empty string, and AccountError then falls back to its
            // default failure text.
            MyRoutesBody.Error -> AccountError(state.error.orEmpty(), viewModel::retry)
            MyRoutesBody.EmptyAccount -> AccountEmpty(MY_ROUTES_EMPTY_TITLE, MY_ROUTES_EMPTY_SUBTITLE) {
                OrderSmallButton(MY_ROUTES_EMPTY_PRIMARY, onOpenSearch, primary = true)
                TextButton(onClick = onOpenMembership) { Text(MY_ROUTES_EMPTY_LINK, color = PtlsColors.brandGreen) }
            }
            // A search with no hits shows only the keyword message, with no subtitle and no
            // actions, unlike the empty-account case above.
            MyRoutesBody.NoSearchResult -> AccountEmpty(myRoutesSearchEmptyText(state.appliedKeyword), null) {}
            MyRoutesBody.List -> {
                // Built once per composition and reused by every item lambda; each item only
                // passes its scope and index.
                val content = MyRoutesItemContent(state.items, onOpenRoute, viewModel, stateDelegate)
                AccountList {
                    // The selector uses guideId as the key, so item state and scroll position
                    // follow a route when pages are appended. LazyColumn rejects duplicate keys,
                    // so guideId must be unique within the list.
                    items(
                        state.items.size,
                        key = MyRoutesItemKey({ _, item -> item.guideId }, state.items),
                        contentType = MyRoutesItemContentType(state.items),
                    ) { index -> content(this, index) }
                    // While the next page loads, a fixed-height spinner row sits under the loaded
                    // items instead of replacing them.
                    if (state.loading) item { AccountLoading(Modifier.fillMaxWidth().height(56.dp)) }
                    // A paging failure adds a retry row at the end, so the items already loaded
                    // stay visible.
                    state.error?.let { item { AccountError(it, viewModel::retry, Modifier.fillMaxWidth().height(120.dp)) } }
                }
            }
        }
    }
}

@Composable
private fun MyRoutesHeadCard(
    state: MyRoutesState,
    onOpenAnnualGift: () -> Unit,
    onOpenClaimGift: () -> Unit,
    onOpenMembership: () -> Unit,
) {
    // Padding before background gives the outer margin, and padding after it gives the inner
    // spacing of the card; swapping the order would paint the margin as well.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(PtlsColors.surfaceCard, RoundedCornerShape(12.dp)).padding(14.dp),
    ) {
        // The summary may be absent; each cell then shows a dash instead of a number.
        val summary = state.baselineSummary
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            SummaryCell("已解锁", summary?.totalUnlocked)
            SummaryCell("有更新", summary?.updated)
            SummaryCell("即将到期", summary?.expiring)
        }
        // The membership line, which opens the membership page, appears only when the state
        // carries membership data.
        state.membership?.let { membership ->
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp).clickable(onClick = onOpenMembership),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(membership.titleText, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(membership.actionText, color = PtlsColors.brandGreen, fontSize = 12.sp)
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OrderSmallButton("年度赠送", onOpenAnnualGift)
            OrderSmallButton("领取赠送", onOpenClaimGift)
        }
    }
}

@Composable
private fun SummaryCell(label: String, value: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Only null gives the dash; a count of 0 is shown as "0".
        Text(value?.toString() ?: "—", color = PtlsColors.bodyText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = PtlsColors.tertiaryText, fontSize = 12.sp)
    }
}

@Composable
internal fun MyRouteRow(item: MyRouteItem, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the press ripple follow
    // the 12dp corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(PtlsColors.surfaceCard)
            .clickable(onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AsyncImage(
            model = item.coverURL,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(PtlsColors.surfaceSoft),
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Passing null reaches the else branch of orderStatusColor, so the update pill
                // always uses the info colour.
                if (item.hasUpdate) StatusPill("有更新", orderStatusColor(null))
            }
            // Blank parts are dropped before joining. For example, subtitle "A" with direction "B"
            // gives "A · B", subtitle "A" alone gives "A", and when both are blank the line is
            // empty and the Text below is skipped.
            val line = listOf(item.subtitle, item.direction).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotEmpty()) Text(line, color = PtlsColors.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Expiring routes get the warning colour on their status text; all others use brand
            // green.
            Text(item.statusText, Modifier.padding(top = 4.dp), color = if (item.isExpiring) PtlsColors.warning else PtlsColors.brandGreen, fontSize = 12.sp)
            if (item.updatedAt.isNotBlank()) Text("更新于 ${item.updatedAt}", color = PtlsColors.tertiaryText, fontSize = 11.sp)
        }
    }
}

/**
 * 订单页：先「App 支付订单」，再「历史订单」。paymentMethod 是订单分区的商品类型（"03" 线路，"04" 粉丝福利）。
 */
@Composable
fun OrdersScreen(
    viewModel: OrdersViewModel,
    paymentViewModel: WeChatPayViewModel,
    onBack: () -> Unit,
    onOpenRoute: (Int) -> Unit = {},
    onOpenBenefitOrders: (() -> Unit)? = null,
    paymentMethod: String = "03",
) {
    // Read through a delegate here because, unlike the other screens, nothing below needs the
    // State object itself.
    val state by viewModel.state.collectAsState()
    val appPayState by viewModel.appPayState.collectAsState()
    // The tab lives only in this composition and starts on AppPay; plain remember does not keep it
    // across a configuration change.
    var section by remember { mutableStateOf(OrdersSection.AppPay) }
    // Reruns whenever paymentMethod changes. Inside one coroutine the product type is set first,
    // then the App-pay first page and the pending payment are loaded, in that order.
    LaunchedEffect(viewModel, paymentMethod) {
        viewModel.selectProductType(paymentMethod)
        viewModel.loadAppPayFirstPage()
        viewModel.refreshPendingPayment()
    }
    // Keyed on the tab, so each switch to History reloads its first page; switching back to AppPay
    // does nothing here.
    LaunchedEffect(viewModel, section) { if (section == OrdersSection.History) viewModel.loadFirstPage() }
    // A verified or failed payment may change both the pending order and the lists.
    LaunchedEffect(paymentViewModel, viewModel) {
        // This collect runs for as long as the screen is composed and is cancelled when it leaves.
        // Each payment event refreshes the pending banner and the App-pay list, but not the
        // History list.
        paymentViewModel.events.collect {
            viewModel.refreshPendingPayment()
            viewModel.retryAppPay()
        }
    }
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        // Product type "04" gets the benefit-orders title; every other value gets the general
        // orders title.
        PtlsLightTopBar(title = if (paymentMethod == "04") "福利订单" else "我的订单", onBack = onBack) {
            // The bar's 44dp action slot would wrap the word, so the button takes its own width, growing to the left.
            onOpenBenefitOrders?.let { TextButton(onClick = it, Modifier.wrapContentWidth(Alignment.End, unbounded = true)) { Text("福利订单", color = PtlsColors.brandGreen) } }
        }
        OrdersSectionTabs(section) { section = it }
        // Tapping the message consumes it, which removes the line from the state.
        state.message?.let { message ->
            Text(
                message,
                Modifier.fillMaxWidth().clickable(onClick = viewModel::consumeMessage).padding(horizontal = 16.dp, vertical = 6.dp),
                color = PtlsColors.secondaryText,
                fontSize = 12.sp,
            )
        }
        // The banner appears only while a pending payment exists; its button resumes payment by
        // outOrderNo and is disabled while the pending state is loading.
        state.pendingPayment?.let { pending ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                    .background(PtlsColors.warning.copy(alpha = 0.10f), RoundedCornerShape(10.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("有一笔订单待支付", Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 13.sp)
                OrderSmallButton("继续支付", { paymentViewModel.continuePayment(pending.outOrderNo) }, primary = true, enabled = !state.pendingLoading)
            }
        }
        when (section) {
            // App-pay rows close orders by outOrderNo, while the History rows below close them by
            // orderId. The AppPay body also gets the tab state and setter.
            OrdersSection.AppPay -> AppPayOrdersBody(
                ui = AppPayOrdersUi(
                    section = section,
                    onSelectSection = { section = it },
                    state = appPayState,
                    onKeywordChange = viewModel::updateAppPayKeyword,
                    onSearch = viewModel::searchAppPay,
                    onSelectFilter = viewModel::selectAppPayFilter,
                    onRetry = viewModel::retryAppPay,
                    onLoadNextPage = viewModel::loadAppPayNextPage,
                    onCancel = { viewModel.closeOrder(it.outOrderNo) },
                ),
                showSearch = true,
                closingOrderId = state.closingOrderId,
                onOpenRoute = onOpenRoute,
            )
            OrdersSection.History -> Column(Modifier.fillMaxSize()) {
                SearchRow(state.keyword, viewModel::updateKeyword, viewModel::search, "搜索订单")
                OrderFilterTabs(state.filter, viewModel::selectFilter)
                // Branches are tried in order and the first match wins. A load with no items shows
                // a spinner; an error with no items shows the offline state if offline, else the
                // error; no items shows the empty text. An error while items exist falls through
                // to the list and its trailing retry row.
                when {
                    state.loading && state.items.isEmpty() -> AccountLoading()
                    state.error != null && state.items.isEmpty() && state.isOffline -> OfflineEmptyState(onRetry = viewModel::retry)
                    state.error != null && state.items.isEmpty() -> AccountError(state.error.orEmpty(), viewModel::retry)
                    state.items.isEmpty() -> AccountEmpty("没有找到订单", null) {}
                    else -> {
                        // The route opener runs only when the row has a productId; rows without
                        // one do nothing when opened.
                        val content = OrdersItemContent(
                            state.items, state, paymentViewModel::continuePayment, { viewModel.closeOrder(it.orderId) },
                            { item -> item.productId?.let(onOpenRoute) }, viewModel::loadNextPage,
                        )
                        AccountList {
                            items(
                                state.items.size,
                                key = OrdersItemKey({ _, item -> item.orderId }, state.items),
                                contentType = OrdersItemContentType(state.items),
                            ) { index -> content(this, index) }
                            if (state.loading) item { AccountLoading(Modifier.fillMaxWidth().height(56.dp)) }
                            state.error?.let { item { AccountError(it, viewModel::retry, Modifier.fillMaxWidth().height(120.dp)) } }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun OrderRow(
    item: OrderItem,
    closing: Boolean,
    onContinuePayment: () -> Unit,
    onCancel: () -> Unit,
    onOpenRoute: (OrderItem) -> Unit,
) {
    // A row can open its route only if product type is "03", productId is non-null and status is
    // 1. For example, a type "03" order with status 0 is not openable.
    val openable = item.productType == "03" && item.productId != null && item.status == 1
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(PtlsColors.surfaceCard)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(11.dp)) {
            OrderTypeTile(item.productType)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(item.productTypeText, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    StatusPill(item.statusText, orderStatusColor(item.status))
                }
                if (item.description.isNotBlank()) {
                    Text(item.description, color = PtlsColors.secondaryText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (item.updatedAt.isNotBlank()) Text(item.updatedAt, Modifier.padding(top = 4.dp), color = PtlsColors.tertiaryText, fontSize = 12.sp)
                Text(item.amountText, Modifier.padding(top = 6.dp), color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // The action row is composed only when there is at least one button to put in it.
        if (item.isAppPaymentPending || openable) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                if (item.isAppPaymentPending) {
                    // While an order is closing, both its buttons are disabled and the cancel
                    // label changes, so payment cannot be resumed during a close.
                    OrderSmallButton(if (closing) "取消中" else "取消订单", onCancel, enabled = !closing)
                    OrderSmallButton("继续支付", onContinuePayment, primary = true, enabled = !closing)
                }
                if (openable) OrderSmallButton("查看线路", { onOpenRoute(item) }, primary = true)
            }
        }
    }
}

/** 我的预约：按类型切换的分页列表，行内可取消或去看关联的活动/福利。 */
@Composable
fun ReservationsScreen(
    viewModel: ReservationsViewModel,
    onBack: () -> Unit,
    onOpenActivity: (Long) -> Unit,
    onOpenBenefit: (Long) -> Unit,
    onOpenReservation: ((ReservationItem) -> Unit)? = null,
) {
    // As in MyRoutesScreen, the State object is kept because ReservationItemContent receives it.
    val stateDelegate = viewModel.state.collectAsState()
    val state = stateDelegate.value
    // Both holders live only in this composition: detailItem opens the detail page and
    // cancelTarget opens the confirm dialog.
    val detailItem = remember { mutableStateOf<ReservationItem?>(null) }
    val cancelTarget = remember { mutableStateOf<ReservationItem?>(null) }
    LaunchedEffect(viewModel) { viewModel.loadFirstPage() }
    // The held item is matched again in the current list by applyId, so after a cancel or refresh
    // the detail page shows fresh data. If the item is no longer listed, the held snapshot is
    // shown instead.
    val detail = detailItem.value?.let { held -> state.items.firstOrNull { it.applyId == held.applyId } ?: held }
    // An open detail replaces the whole list page; its back action clears detailItem to return to
    // the list.
    if (detail != null) {
        // Opening a ticket does nothing without a targetId, and otherwise goes to the activity or
        // the benefit page depending on kind. Payment is not offered from this screen.
        ReservationDetailScreen(
            item = detail,
            loading = state.cancellingId == detail.applyId,
            onBack = { detailItem.value = null },
            onShowTicket = { detail.targetId?.let { if (detail.kind == ReservationKind.Activity) onOpenActivity(it) else onOpenBenefit(it) } },
            onCancel = { cancelTarget.value = detail },
            onPay = null,
            onRefresh = viewModel::retry,
            message = state.message,
            isError = false,
        )
    } else {
        Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
            PtlsLightTopBar(title = "我的预约", onBack = onBack)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One pill per ReservationKind entry; the pill matching the current kind is
                // highlighted.
                ReservationKind.entries.forEach { kind ->
                    FilterPill(kind.title, kind == state.kind) { viewModel.selectKind(kind) }
                }
            }
            state.message?.let {
                Text(it, Modifier.fillMaxWidth().clickable(onClick = viewModel::consumeMessage).padding(horizontal = 16.dp, vertical = 6.dp), color = PtlsColors.secondaryText, fontSize = 12.sp)
            }
            when {
                state.loading && state.items.isEmpty() -> AccountLoading()
                state.error != null && state.items.isEmpty() && state.isOffline -> OfflineEmptyState(onRetry = viewModel::retry)
                state.error != null && state.items.isEmpty() -> AccountError(state.error, viewModel::retry)
                // With no items on page 0, a spinner is shown rather than the empty text, so "no
                // reservations" appears only once currentPage is non-zero.
                state.items.isEmpty() && state.currentPage == 0 -> AccountLoading()
                state.items.isEmpty() -> AccountEmpty("还没有${state.kind.title}预约", null) {}
                else -> {
                    val content = ReservationItemContent(
                        state.items, onOpenReservation, viewModel, stateDelegate, detailItem, cancelTarget, onOpenActivity, onOpenBenefit,
                    )
                    AccountList {
                        items(
                            state.items.size,
                            key = ReservationsItemKey({ _, item -> item.applyId }, state.items),
                            contentType = ReservationsItemType(state.items),
                        ) { index -> content(this, index) }
                        if (state.loading) item { AccountLoading(Modifier.fillMaxWidth().height(56.dp)) }
                        state.error?.let { item { AccountError(it, viewModel::retry, Modifier.fillMaxWidth().height(120.dp)) } }
                    }
                }
            }
        }
    }
    // The dialog is composed after the if/else, so it can appear over either the list or the
    // detail page. Confirm clears the target first, so the dialog closes before the cancel call
    // starts.
    cancelTarget.value?.let { target ->
        ReservationCancelDialog(
            item = target,
            onDismiss = { cancelTarget.value = null },
            onConfirm = {
                cancelTarget.value = null
                viewModel.cancel(target)
            },
        )
    }
}

/**
 * Shows one reservation card; tapping it calls onClick, and the cancel and navigate buttons are
 * added only when allowed.
 */
@Composable
internal fun ReservationRow(
    item: ReservationItem,
    cancelling: Boolean,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    onNavigate: (() -> Unit)?,
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(PtlsColors.surfaceCard).clickable(onClick = onClick).padding(13.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(item.title, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The raw status is narrowed before picking colours: 0 stays 0 (warning), 1 stays 1
            // (success), any other value becomes 3 (grey), and null stays null (info). For
            // example, status 2 or 7 both get grey.
            StatusPill(item.statusText, orderStatusColor(item.status?.let { if (it == 0) 0 else if (it == 1) 1 else 3 }))
        }
        // Trimming drops the separating space when one part is empty. For example, an empty name
        // with phone "138" gives "138" rather than " 138".
        Text("${item.name} ${item.maskedPhone}".trim(), Modifier.padding(top = 4.dp), color = PtlsColors.secondaryText, fontSize = 12.sp)
        if (item.submittedAt.isNotBlank()) {
            Text(submittedText(item), color = PtlsColors.tertiaryText, fontSize = 12.sp)
        }
        // The button row appears only if the item can be cancelled or a navigate action was
        // supplied.
        if (item.canCancel || onNavigate != null) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                if (item.canCancel) OrderSmallButton(if (cancelling) "取消中" else "取消预约", onCancel, enabled = !cancelling)
                onNavigate?.let { OrderSmallButton(if (item.kind == ReservationKind.Activity) "查看活动" else "查看福利", it, primary = true) }
            }
        }
    }
}

/**
 * The fallback flag picks the "updated" label over the "submitted" label; the timestamp text
 * itself is the same.
 */
private fun submittedText(item: ReservationItem): String =
    if (item.submittedAtIsUpdatedFallback) "更新于 ${item.submittedAt}" else "提交于 ${item.submittedAt}"

/** 单条预约详情：报名信息、状态，以及刷新、支付、取消和查看关联内容。 */
@Composable
internal fun ReservationDetailScreen(
    item: ReservationItem,
    loading: Boolean,
    onBack: () -> Unit,
    onShowTicket: () -> Unit,
    onCancel: () -> Unit,
    onPay: (() -> Unit)?,
    onRefresh: () -> Unit,
    message: String?,
    isError: Boolean,
) {
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        PtlsLightTopBar(title = "预约详情", onBack = onBack)
        // The weighted scroll area takes the leftover height, which keeps the button row pinned
        // below it at the bottom of the page.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Column(Modifier.fillMaxWidth().background(PtlsColors.surfaceCard, RoundedCornerShape(12.dp)).padding(14.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(item.title, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The detail pill always uses the info colour, whatever the item's status.
                    StatusPill(item.statusText, orderStatusColor(null))
                }
                // Optional fields are added only when present, and the item's signup details are
                // appended last as label/value pairs in their own order.
                val rows = buildList {
                    add("类型" to item.kind.title)
                    add("联系人" to item.name)
                    add("手机号" to item.maskedPhone)
                    if (item.submittedAt.isNotBlank()) add((if (item.submittedAtIsUpdatedFallback) "更新时间" else "提交时间") to item.submittedAt)
                    item.quantity?.let { add("人数" to it.toString()) }
                    item.plate?.let { add("车牌" to it) }
                    item.vehicleType?.let { add("车型" to it) }
                    if (item.remark.isNotBlank()) add("备注" to item.remark)
                    addAll(item.signupDetails)
                }
                // Any row with a blank value is dropped here, including name, phone and signup
                // entries, so empty labels never appear.
                rows.filter { it.second.isNotBlank() }.forEach { (label, value) ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(label, Modifier.padding(end = 12.dp), color = PtlsColors.tertiaryText, fontSize = 13.sp)
                        Text(value, Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 13.sp, textAlign = TextAlign.End)
                    }
                }
            }
            message?.let {
                Text(it, Modifier.padding(top = 12.dp), color = if (isError) PtlsColors.error else PtlsColors.secondaryText, fontSize = 13.sp)
            }
            if (loading) CircularProgressIndicator(Modifier.padding(top = 12.dp).size(24.dp), color = PtlsColors.brandGreen)
        }
        // Refresh, cancel and pay are disabled while loading; the view button stays enabled and
        // appears only when a targetId exists.
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            OrderSmallButton("刷新", onRefresh, enabled = !loading)
            if (item.targetId != null) OrderSmallButton(if (item.kind == ReservationKind.Activity) "查看活动" else "查看福利", onShowTicket)
            if (item.canCancel) OrderSmallButton("取消预约", onCancel, enabled = !loading)
            onPay?.let { OrderSmallButton("去支付", it, primary = true, enabled = !loading) }
        }
    }
}

@Composable
internal fun ReservationCancelDialog(item: ReservationItem, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, just like the "再想想" button; only the red
    // button confirms.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("取消这条预约？") },
        text = { Text("《${item.title}》的预约将被取消，需要时可重新报名。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("取消预约", color = PtlsColors.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("再想想") } },
    )
}

@Composable
internal fun SearchRow(keyword: String, onKeywordChange: (String) -> Unit, onSearch: () -> Unit, placeholder: String) {
    // Typing only reports the new text; a search runs from the keyboard's search action or from
    // the trailing button, and both call the same onSearch.
    OutlinedTextField(
        value = keyword,
        onValueChange = onKeywordChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        placeholder = { Text(placeholder, fontSize = 13.sp) },
        singleLine = true,
        shape = CircleShape,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        trailingIcon = { TextButton(onClick = onSearch) { Text("搜索", color = PtlsColors.brandGreen) } },
    )
}

@Composable
internal fun OrderFilterTabs(current: OrderFilter, onSelect: (OrderFilter) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One pill per OrderFilter entry, in declaration order; the one equal to current is shown
        // active.
        OrderFilter.entries.forEach { filter -> FilterPill(filter.title, filter == current) { onSelect(filter) } }
    }
}

@Composable
private fun FilterPill(text: String, active: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the pill's fill and ripple stay inside the
    // circle shape.
    Text(
        text,
        Modifier.clip(CircleShape)
            .background(if (active) PtlsColors.brandGreen else PtlsColors.brandPanel.copy(alpha = 0.06f))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (active) Color.White else PtlsColors.secondaryText,
        fontSize = 13.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
    )
}

/** 状态码 → (底色, 字色)：待支付橙、已完成绿、已取消/失败灰，其余蓝。 */
internal fun orderStatusColor(status: Int?): Pair<Color, Color> {
    // Status 0 maps to warning, 1 to success, and 2, 3 and 5 to grey; null and every other code
    // map to info.
    val tone = when (status) {
        0 -> PtlsColors.warning
        1 -> PtlsColors.success
        2, 3, 5 -> PtlsColors.tertiaryText
        else -> PtlsColors.info
    }
    // The same tone is returned twice: at 13% alpha as the background and at full strength as the
    // text. For example, status 1 gives a faint success fill with success-coloured text.
    return tone.copy(alpha = 0.13f) to tone
}

@Composable
private fun StatusPill(text: String, colors: Pair<Color, Color>) {
    Text(
        text,
        Modifier.background(colors.first, CircleShape).padding(horizontal = 10.dp, vertical = 3.dp),
        color = colors.second,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun OrderTypeTile(productType: String) {
    Box(
        Modifier.size(40.dp).background(PtlsColors.brandGreen.copy(alpha = 0.10f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the product type's text, or "单" when orderProductTypeText
        // returns null.
        Text(orderProductTypeText(productType)?.take(1) ?: "单", color = PtlsColors.brandGreen, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun OrderSmallButton(text: String, onClick: () -> Unit, primary: Boolean = false, enabled: Boolean = true) {
    // A disabled button keeps its background but its text turns tertiary grey, whether or not it
    // is primary.
    val content = if (primary) PtlsColors.brandGreen else PtlsColors.secondaryText
    Text(
        text,
        Modifier.clip(CircleShape)
            .background(if (primary) PtlsColors.brandGreen.copy(alpha = 0.10f) else PtlsColors.brandPanel.copy(alpha = 0.06f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (enabled) content else PtlsColors.tertiaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun AccountLoading(modifier: Modifier = Modifier.fillMaxSize()) {
    // The default fills the whole area; list footers pass a fixed-height modifier instead.
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PtlsColors.brandGreen) }
}

@Composable
internal fun AccountError(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier.fillMaxSize()) {
    // The default modifier fills the page; list footers pass a 120dp-high one so the error sits
    // below the items.
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // A blank message is replaced by the generic failure text, so callers may pass an empty
        // string.
        Text(message.ifBlank { "加载失败" }, color = PtlsColors.secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text("重试", color = PtlsColors.brandGreen) }
    }
}

@Composable
private fun AccountEmpty(title: String, subtitle: String?, actions: @Composable () -> Unit) {
    // With a null subtitle both the text and its padding are left out, so the actions sit right
    // under the title.
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = PtlsColors.bodyText, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        subtitle?.let { Text(it, Modifier.padding(top = 6.dp, bottom = 12.dp), color = PtlsColors.secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center) }
        actions()
    }
}

@Composable
private fun AccountList(content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // Every list on these screens shares this padding and the 10dp gap between items; the loading
    // and error footer rows get the same spacing.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
