/*
 * Compose screens for the benefit feature: the catalog tab, product detail with its claim or
 * purchase form, one claim, one order, the record lists and the page after payment. Each screen
 * collects BenefitController.state and turns taps into controller calls, which run the loads and
 * writes. The detail, claim and order screens call enter when they appear and leave when they go.
 * Because the state is shared, each screen shows a product, claim, order or delivery only when its
 * id matches the one it was opened for. When that item is missing, the screen shows an error row
 * with retry, or a spinner while loading, and stops there.
 */
package com.talvedor.lushu.android.features.benefits

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.talvedor.lushu.android.features.commerce.CommerceAction
import com.talvedor.lushu.android.features.commerce.CommerceAddressesScreen
import com.talvedor.lushu.android.features.commerce.CommerceController
import com.talvedor.lushu.android.features.commerce.commerceAmount
import com.talvedor.lushu.android.features.commerce.regionLabel
import com.talvedor.lushu.android.features.home.HomeMembershipState

// The pieces of these screens that stand beside them (BenefitProductItem, BenefitListingItem,
// BenefitProductMembershipItem, the record and claim actions and BenefitScreensSlots) give their
// layout: display benefits first, then the products with HUAZHU ones last.

private val catalogOrder = compareBy<BenefitProduct> { it.policy.method == BenefitMethod.HUAZHU }

/**
 * The whole panel is the click target, and actionUrl is shown only as small text. The test tag is
 * fixed, so every catalog card carries the same tag.
 */
@Composable
fun BenefitCatalogCard(title: String, subtitle: String, coverUrl: String?, actionUrl: String?, onClick: () -> Unit) =
    BenefitPanel(modifier = Modifier.clickable(onClick = onClick).testTag("benefit_catalog_card")) {
        BenefitGoods(title, coverUrl, subtitle)
        actionUrl?.let { Text(it, fontSize = 12.sp) }
    }

/**
 * The test tag includes the product id, so a test can find one product's card. The optional action
 * text sits to the right of the price.
 */
@Composable
fun BenefitProductCard(product: BenefitProduct, onClick: () -> Unit, actionText: String? = null) =
    BenefitPanel(modifier = Modifier.clickable(onClick = onClick).testTag("benefit_product_${product.id}")) {
        BenefitGoods(product.title, product.cover, product.subtitle)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(product.priceLabel, fontWeight = FontWeight.Bold)
            actionText?.let { Text(it, fontSize = 12.sp) }
        }
    }

/**
 * Shows a 64dp cover cropped to rounded corners beside the title. The note line is left out when
 * it is blank.
 */
@Composable
fun BenefitGoods(title: String, cover: String?, note: String) =
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(cover, null, Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            if (note.isNotBlank()) Text(note, fontSize = 13.sp)
        }
    }

/** Error row with a retry button; nothing when there is no error. */
private fun LazyListScope.benefitError(error: String?, retry: () -> Unit) {
    // Adds a single list item only when there is an error, so calling it with null adds nothing to
    // the list.
    if (error != null) item { BenefitPanel { Text(error); BenefitButton("重试", retry) } }
}

/** The 福利 tab: display benefits, then the products, with paging. */
@Composable
internal fun BenefitCatalogScreen(
    controller: BenefitController,
    membership: HomeMembershipState,
    onOpenProduct: (Int) -> Unit,
    onOpenRecords: () -> Unit,
    onOpenLegacy: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenDisplay: (Int) -> Unit,
) {
    // Collecting the controller's flow recomposes the screen on every state change.
    val state by controller.state.collectAsState()
    // Asks for the first page when the screen first composes, and again if a different controller
    // instance is passed.
    LaunchedEffect(controller) { controller.requestCatalog() }
    // This is a top-level tab, so the back button is hidden and onBack does nothing.
    BenefitPage(title = null, onBack = {}, showBack = false) {
        item(content = BenefitScreensSlots.catalogTitle)
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Records need an account, so that button is shown only when signed in; older
                // benefits are always reachable.
                if (controller.signedIn) TextButton(onOpenRecords) { Text("我的福利") }
                TextButton(onOpenLegacy) { Text("更早的福利") }
            }
        }
        // The display benefits have their own error row, and its retry reloads the catalog through
        // the same call as the products' retry.
        state.displayError?.let { item { BenefitPanel { Text(it); BenefitButton("重试", { controller.requestCatalog() }) } } }
        // The "display-" prefix keeps these keys apart from the product keys that share this lazy
        // list.
        items(state.displayProducts, key = { "display-${it.id}" }) { listing ->
            BenefitCatalogCard(listing.title, listing.subtitle, listing.coverURL, null) { onOpenDisplay(listing.id.toInt()) }
        }
        benefitError(state.error) { controller.requestCatalog() }
        // catalogOrder compares a Boolean, and false sorts before true, so HUAZHU products go
        // last. The sort is stable, so each group keeps the order in which it arrived; for
        // example, [HUAZHU a, b, HUAZHU c] becomes [b, a, c].
        items(state.products.sortedWith(catalogOrder), key = { it.id }) { product ->
            // Signed-in users whose membership doesn't cover the product yet get the unlock hint.
            val unlock = controller.signedIn &&
                membership !in setOf(HomeMembershipState.Syncing, HomeMembershipState.Failed, HomeMembershipState.Active) &&
                !(product.policy.method == BenefitMethod.HUAZHU && membership == HomeMembershipState.ActiveLimited)
            // Tracing the unlock condition: signed out gives no hint, and Syncing, Failed or
            // Active gives no hint. ActiveLimited gives a hint on every product except HUAZHU
            // ones, and any other membership state gives a hint on every product. When the hint
            // shows, an extra button leads to membership.
            BenefitProductCard(product, { onOpenProduct(product.id) }, if (unlock) "开通会员解锁" else null)
            if (unlock) TextButton(onOpenMembership) { Text("开通会员") }
        }
        // The spinner takes the place of "load more" while loading. requestCatalog(append = true)
        // also returns early when nothing more is available or a load is running.
        if (state.loading) item { CircularProgressIndicator() }
        else if (state.productsMore) item { BenefitButton("加载更多", { controller.requestCatalog(append = true) }) }
    }
}

/** Product detail with its claim or purchase form, for one benefit id. */
@Composable
fun BenefitDetailScreen(
    benefitId: Int,
    controller: BenefitController,
    commerceController: CommerceController,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onMembership: () -> Unit,
    onOpenMethod: (BenefitMethod) -> Unit,
    onOpenClaims: () -> Unit,
    onOpenOrders: (String) -> Unit,
    onPayOrder: (String) -> Unit,
    enabled: Boolean,
    methodLabel: String,
    methodMessage: String?,
    methodBusy: Boolean,
    onOpenClaim: (String) -> Unit,
) {
    // Address state is kept as a State object rather than delegated, so the address effects below
    // read its current value when they run.
    val state by controller.state.collectAsState()
    val addressState = commerceController.state.collectAsState()
    var choosingAddress by remember { mutableStateOf(false) }
    // Runs again whenever the id changes. loadProduct clears the form only for a different
    // product, so returning to the same one keeps what was entered.
    LaunchedEffect(benefitId) { controller.loadProduct(benefitId) }
    // The number from enter names this screen. leave does nothing if another screen entered after
    // it, so the next page's work is not cancelled when this one is disposed.
    DisposableEffect(controller) { val screen = controller.enter(); onDispose { controller.leave(screen) } }
    // A created order that can be paid is handed to payment once.
    LaunchedEffect(state.paymentRequested) {
        // The request is cleared before handing off, so the effect runs again with null and does
        // nothing, instead of paying twice.
        state.paymentRequested?.let { controller.consumePaymentRequest(); onPayOrder(it) }
    }
    // Until the requested product has loaded, a product left over in the shared state counts as
    // missing, so an earlier product is never shown under this id.
    val product = state.product?.takeIf { it.id == benefitId }
    // Addresses are loaded only for physical goods, once for each commerce controller.
    if (product?.policy?.category == BenefitCategory.PHYSICAL) {
        LaunchedEffect(commerceController) { commerceController.loadAddresses() }
        // Fills in the default address once, unless one is chosen or the form is frozen.
        LaunchedEffect(addressState.value.addresses) {
            if (state.shipping == null && !state.frozen) {
                // Takes the first address marked as default. If none is marked, nothing is filled
                // in and the user picks one.
                addressState.value.addresses.firstOrNull { it.defaultAddress }?.let { controller.edit(address = it.address) }
            }
        }
    }
    // The address picker takes over the whole screen. Back closes only the picker, and the chosen
    // address comes from the commerce controller's draft shipping.
    if (choosingAddress) {
        BackHandler { choosingAddress = false }
        CommerceAddressesScreen(commerceController, true, { choosingAddress = false }, {
            commerceController.state.value.draft.shipping?.let { controller.edit(address = it) }
            choosingAddress = false
        }, useBenefitStyle = true, currentAddress = state.shipping)
        // Returning here skips the detail page entirely while the picker is open.
        return
    }
    val eligibility = state.eligibility
    BenefitPage(
        title = product?.title ?: "福利详情",
        onBack = onBack,
        bottomBar = {
            if (product != null) BenefitFooter {
                methodMessage?.let { Text(it, fontSize = 13.sp) }
                // The footer button is disabled by any of: the controller is busy or loading, a
                // method flow is busy, or the caller has disabled the screen.
                val busy = state.busy || state.loading || methodBusy || !enabled
                // The first matching case wins. Sign-in comes first, then conflict, then the
                // HUAZHU and ROUTE_GIFT flows, then eligibility, and last the submit itself. For
                // example, a signed-in, eligible user with no conflict on a paid product gets
                // "提交订单", which calls submit.
                when {
                    !controller.signedIn -> BenefitButton("登录后领取", onLogin, Modifier.fillMaxWidth(), raised = true)
                    state.conflict -> BenefitButton("刷新后重新确认", controller::reconfirm, Modifier.fillMaxWidth(), !busy, raised = true)
                    // HUAZHU and ROUTE_GIFT keep their own flows.
                    product.policy.existingFlow -> BenefitButton(methodLabel, { onOpenMethod(product.policy.method) }, Modifier.fillMaxWidth(), !busy && eligibility?.eligible == true, raised = true)
                    // The label comes from the eligibility's action text, and falls back to "开通会员"
                    // when that text is blank or missing; the button always goes to membership.
                    eligibility?.eligible != true -> BenefitButton(eligibility?.action?.ifBlank { null } ?: "开通会员", onMembership, Modifier.fillMaxWidth(), !busy, warm = true)
                    else -> BenefitButton(if (product.policy.paid) "提交订单" else "立即领取", controller::submit, Modifier.fillMaxWidth(), !busy, raised = true)
                }
            }
        },
    ) {
        // Retry reloads the product under the id this screen was opened with.
        benefitError(state.error) { controller.loadProduct(benefitId) }
        state.notice?.let { item { Text(it) } }
        // When the product is missing, no further items are added; a spinner shows only while
        // loading.
        if (product == null) {
            if (state.loading) item { CircularProgressIndicator() }
            return@BenefitPage
        }
        item {
            AsyncImage(product.cover, null, Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
        }
        item {
            BenefitPanel {
                Text(product.title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                if (product.subtitle.isNotBlank()) Text(product.subtitle)
                Text(product.priceLabel, fontWeight = FontWeight.Bold)
                // The requirement line is shown only when it has text.
                eligibility?.requirement?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
                // Coupon products show their validity as "from 至 until".
                product.policy.coupon?.let { BenefitKeyValue("有效期", "${it.validFrom} 至 ${it.validUntil}") }
            }
        }
        // The latest claim comes from the eligibility response and opens that claim when tapped.
        eligibility?.latestClaim?.let { claim ->
            item { BenefitPanel(modifier = Modifier.clickable { onOpenClaim(claim.id) }) { BenefitKeyValue("最近一次", claim.state.label); Text(claim.statusNote(), fontSize = 13.sp) } }
        }
        // A claim held in the shared state is shown only if it belongs to this product.
        state.claim?.takeIf { it.productId == product.id }?.let { claim ->
            item { BenefitPanel { Text(claim.state.label, fontWeight = FontWeight.Bold); Text(claim.statusNote()); BenefitButton("查看", { onOpenClaim(claim.id) }, enabled = !state.busy) } }
        }
        state.order?.let { order ->
            item { BenefitPanel { Text(order.state.label, fontWeight = FontWeight.Bold); Text(order.statusNote()); BenefitButton("查看订单", { onOpenOrders(order.id) }) } }
        }
        // The form is shown only to a signed-in, eligible user on a product that does not use an
        // existing flow, which matches the footer case that calls submit.
        if (controller.signedIn && eligibility?.eligible == true && !product.policy.existingFlow) {
            benefitForm(product, state, controller) { choosingAddress = true }
        }
        // Steps are numbered from 1.
        if (product.policy.usageSteps.isNotEmpty()) item {
            BenefitPanel("使用方法") { product.policy.usageSteps.forEachIndexed { i, step -> Text("${i + 1}. $step", fontSize = 13.sp) } }
        }
        items(product.detailImages) { image ->
            AsyncImage(image, null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
        }
        item { TextButton(onOpenClaims) { Text("我的福利") } }
    }
}

/** SKU, quantity, address and the fields the policy requires; frozen while a submit is unconfirmed. */
private fun LazyListScope.benefitForm(product: BenefitProduct, state: BenefitUiState, controller: BenefitController, onChooseAddress: () -> Unit) {
    // Every form control is locked while a submit is running or still unconfirmed.
    val editable = !state.frozen && !state.busy
    if (product.policy.paid) item {
        BenefitPanel("规格") {
            // Only enabled SKUs are offered, and the selected one is drawn raised.
            product.skus.filter { it.enabled }.forEach { sku ->
                BenefitButton("${sku.name} ${benefitAmount(sku.unitAmount.toLong())}", { controller.edit(skuId = sku.skuId) }, enabled = editable, raised = sku.skuId == state.skuId)
            }
            // The ceiling is the smaller of the per-order limit and the quota, and the quota is
            // ignored when it is absent. For example, a per-order limit of 5 with a quota maximum
            // of 2 gives 2.
            val maximum = minOf(product.maxQuantityPerOrder, state.eligibility?.quota?.maximum ?: product.maxQuantityPerOrder)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Minus is disabled at 1 and plus at the ceiling, so each edit moves the quantity
                // by one within 1 to maximum.
                BenefitButton("−", { controller.edit(quantity = state.quantity - 1) }, enabled = editable && state.quantity > 1)
                Text("${state.quantity}")
                BenefitButton("＋", { controller.edit(quantity = state.quantity + 1) }, enabled = editable && state.quantity < maximum)
            }
        }
    }
    // Physical goods show the address panel in place of the required-fields panel, even if fields
    // are listed.
    if (product.policy.category == BenefitCategory.PHYSICAL) item {
        BenefitPanel("收货地址", Modifier.clickable(enabled = editable, onClick = onChooseAddress)) {
            // The address is shown as name and phone, then region and detail on a second line.
            Text(state.shipping?.let { "${it.receiverName} ${it.receiverPhone}\n${it.regionLabel()} ${it.addressDetail}" } ?: "请选择收货地址")
        }
    } else if (product.policy.requiredFields.isNotEmpty()) item {
        BenefitPanel("所需资料") {
            // The note appears when an unconfirmed submit needs the identity number again.
            if (state.needsIdentityReentry) Text("请重新填写身份证号码，以恢复上次提交", fontSize = 13.sp)
            product.policy.requiredFields.forEach { field ->
                BenefitInputField(
                    field.label,
                    state.input.values[field].orEmpty(),
                    { controller.edit(input = state.input.copy(values = state.input.values + (field to it))) },
                    enabled = editable || (state.needsIdentityReentry && field == BenefitField.ID_CARD),
                    keyboardType = if (field == BenefitField.PHONE) KeyboardType.Phone else KeyboardType.Text,
                    errorText = state.fieldErrors[field],
                )
            }
            if (product.policy.identityRequired) Row(verticalAlignment = Alignment.CenterVertically) {
                // The consent checkbox follows the same lock as the fields. Its text turns the
                // error colour when submit found consent missing.
                Checkbox(state.input.identityConsent, { controller.edit(input = state.input.copy(identityConsent = it)) }, enabled = editable)
                Text(product.policy.identityPurpose ?: "同意资料用途说明", fontSize = 13.sp, color = if (state.consentError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/** One claim: its state, and the partner link or code when it may be used. */
@Composable
fun BenefitClaimScreen(benefitId: String, controller: BenefitController, onBack: () -> Unit, onNavigateToV2: (Int) -> Unit, isPrimary: Boolean) {
    val state by controller.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // Loads the claim each time the id changes. openClaim clears the previous claim and its access
    // first.
    LaunchedEffect(benefitId) { controller.openClaim(benefitId) }
    // Registers with the controller in the same way as the detail screen.
    DisposableEffect(controller) { val screen = controller.enter(); onDispose { controller.leave(screen) } }
    // A claim left over from another entry counts as missing until this id's claim has loaded.
    val claim = state.claim?.takeIf { it.id == benefitId }
    // A null title is passed when this is the primary screen.
    BenefitPage(title = if (isPrimary) null else "我的福利", onBack = onBack) {
        // The state header comes before the error row, so it stays visible if a later refresh
        // fails.
        if (claim != null) item { BenefitStateHeader(claim.state.label, claim.statusNote()) }
        benefitError(state.error) { controller.openClaim(benefitId) }
        if (claim == null) {
            if (state.loading) item { CircularProgressIndicator() }
            return@BenefitPage
        }
        item { BenefitPanel { BenefitGoods(claim.title, claim.cover, "${benefitLocalTime(claim.createdAt)} 申请") } }
        // The code and partner link are shown only when the access belongs to this claim.
        state.access?.takeIf { it.claimId == claim.id }?.let { access ->
            item {
                BenefitPanel {
                    // Copy puts the code on the system clipboard.
                    access.code?.let { code -> Text(code, fontWeight = FontWeight.Bold, fontSize = 24.sp); TextButton({ clipboard.setText(AnnotatedString(code)) }) { Text("复制券码") } }
                    access.partnerUrl?.let { Text(it, fontSize = 12.sp) }
                    Text(access.instructions, fontSize = 13.sp)
                }
            }
        }
        item {
            when (claim.state) {
                // Reapply runs as a busy launch and calls onNavigateToV2 with the product id when
                // it is ready.
                BenefitClaimState.REJECTED -> BenefitButton("重新申请", { controller.reapply(claim, onNavigateToV2) }, enabled = !state.busy, raised = true)
                // Pending and unknown claims can be reloaded. Refresh is disabled only while
                // loading.
                BenefitClaimState.PENDING, BenefitClaimState.UNKNOWN -> BenefitButton("刷新结果", { controller.openClaim(benefitId) }, enabled = !state.loading)
                else -> BenefitButton("查看福利", { onNavigateToV2(claim.productId) })
            }
        }
    }
}

/** One benefit order: state, amount, payment, delivery and its actions. */
@Composable
fun BenefitOrderScreen(
    orderId: String,
    controller: BenefitController,
    onBack: () -> Unit,
    onPay: (String) -> Unit,
    onNavigateToV2: (Int) -> Unit,
    onRefreshPayResult: () -> Unit,
    isWeChatPayPending: Boolean,
    isPrimary: Boolean,
) {
    val state by controller.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // openOrder clears a different order, its delivery and its payment before loading this one.
    LaunchedEffect(orderId) { controller.openOrder(orderId) }
    DisposableEffect(controller) { val screen = controller.enter(); onDispose { controller.leave(screen) } }
    // A previous order in the shared state is ignored unless its id matches.
    val order = state.order?.takeIf { it.id == orderId }
    BenefitPage(
        title = if (isPrimary) null else "订单详情",
        onBack = onBack,
        bottomBar = {
            if (order != null && order.canPay) BenefitFooter {
                // While a WeChat Pay result is being confirmed, the label changes and the button
                // is disabled, as it is during any busy write.
                BenefitButton(if (isWeChatPayPending) "正在确认支付结果" else "微信支付 ${commerceAmount(order.total)}", { onPay(order.id) }, Modifier.fillMaxWidth(), !isWeChatPayPending && !state.busy, raised = true)
                // Lets the user ask again for the pending payment's result.
                if (isWeChatPayPending) BenefitButton("刷新支付结果", onRefreshPayResult, Modifier.fillMaxWidth())
            }
        },
    ) {
        if (order != null) item { BenefitStateHeader(order.state.label, order.statusNote()) }
        benefitError(state.error) { controller.openOrder(orderId) }
        if (order == null) {
            if (state.loading) item { CircularProgressIndicator() }
            return@BenefitPage
        }
        item {
            BenefitPanel {
                BenefitGoods(order.order.purchase.configuration.title, order.cover, order.kindLabel())
                BenefitKeyValue("订单号", order.id)
                BenefitKeyValue(order.amountLabel(), commerceAmount(order.total))
                order.createdAt?.let { BenefitKeyValue("下单时间", benefitLocalTime(it)) }
                // The carrier name labels the tracking number when it is known.
                order.order.trackingNumber?.let { number ->
                    BenefitKeyValue(order.order.carrier ?: "物流单号", number)
                    TextButton({ clipboard.setText(AnnotatedString(number)) }) { Text("复制物流单号") }
                }
            }
        }
        if (order.canReadDelivery) item {
            // Delivery content is shown only for this order. Until it is loaded, a button fetches
            // it.
            val delivery = state.delivery?.takeIf { it.orderId == order.id }
            if (delivery == null) BenefitButton("查看交付内容", controller::readDelivery, enabled = !state.loading)
            else BenefitPanel {
                delivery.items.forEachIndexed { index, entry ->
                    if (delivery.items.size > 1) Text("第${index + 1}份", fontWeight = FontWeight.Bold)
                    // A code is preferred and shown large. Otherwise the result text is shown at
                    // normal size, or an empty string if neither exists.
                    Text(entry.code ?: entry.result.orEmpty(), fontWeight = FontWeight.Bold, fontSize = if (entry.code != null) 24.sp else 15.sp)
                    entry.code?.let { TextButton({ clipboard.setText(AnnotatedString(it)) }) { Text("复制") } }
                    Text(entry.instructions, fontSize = 13.sp)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each action is a busy launch on the current order, so the buttons stay disabled
                // until it finishes. Only after-sale passes a note.
                if (order.canCancel) BenefitButton("取消订单", { controller.perform(CommerceAction.CANCEL) }, enabled = !state.busy)
                if (order.canReceive) BenefitButton("确认收货", { controller.perform(CommerceAction.CONFIRM_RECEIPT) }, enabled = !state.busy, raised = true)
                if (order.canAfterSale) BenefitButton("申请售后", { controller.perform(CommerceAction.REQUEST_AFTER_SALE, "申请售后") }, enabled = !state.busy)
                // Buying again opens the product this order was for.
                if (order.canRepurchase) BenefitButton("再买一单", { onNavigateToV2(order.order.purchase.configuration.productId) })
            }
        }
    }
}

/** Records: benefit orders, or with isClaims the free claims. */
@Composable
fun BenefitRecordsScreen(
    controller: BenefitController,
    isClaims: Boolean,
    onBack: () -> Unit,
    onBenefitSelected: (String) -> Unit,
    onBenefitClaimed: () -> Unit,
    onNavigateToLegacyOrders: () -> Unit,
    onBenefitOrderPurchased: (String) -> Unit,
) {
    val state by controller.state.collectAsState()
    // Keyed on isClaims, so switching between claims and orders loads the first page of the other
    // list.
    LaunchedEffect(isClaims) { if (isClaims) controller.requestClaims() else controller.requestOrders() }
    val more = if (isClaims) state.claimsMore else state.ordersMore
    BenefitPage(title = "我的福利", onBack = onBack) {
        benefitError(state.error) { if (isClaims) controller.requestClaims() else controller.requestOrders() }
        // The empty-state row appears only when nothing is loading, there is no error and the
        // chosen list is empty.
        if (!state.loading && state.error == null && (if (isClaims) state.claims else state.orders).isEmpty()) {
            item { BenefitEmpty("还没有福利记录", onBenefitClaimed) }
        }
        if (isClaims) items(state.claims, key = { it.id }) { claim ->
            BenefitPanel(modifier = Modifier.clickable { onBenefitSelected(claim.id) }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Claims with a coupon are labelled as coupons; all others as free member
                    // benefits.
                    Text(if (claim.policy.coupon != null) "优惠券" else "会员免费福利", fontSize = 12.sp)
                    Text(claim.state.label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                BenefitGoods(claim.title, claim.cover, "${benefitLocalTime(claim.createdAt)} 申请")
                // Only claimed claims get a button, labelled for a coupon code or for use.
                if (claim.state == BenefitClaimState.CLAIMED) BenefitButton(if (claim.policy.coupon != null) "查看券码" else "去使用", { onBenefitOrderPurchased(claim.id) })
            }
        } else items(state.orders, key = { it.id }) { order ->
            BenefitPanel(modifier = Modifier.clickable { onBenefitSelected(order.id) }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(order.kindLabel(), fontSize = 12.sp)
                    Text(order.state.label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                BenefitGoods(order.order.purchase.configuration.title, order.cover, "${order.amountLabel()} ${commerceAmount(order.total)}")
                // Orders that can be paid get a button, which passes the order id to the purchase
                // callback.
                if (order.canPay) BenefitButton("去支付", { onBenefitOrderPurchased(order.id) }, raised = true)
            }
        }
        // The spinner replaces "load more" while loading. The append call also returns early when
        // nothing more is available.
        if (state.loading) item { CircularProgressIndicator() }
        else if (more) item { BenefitButton("加载更多", { if (isClaims) controller.requestClaims(true) else controller.requestOrders(true) }) }
        item { TextButton(onNavigateToLegacyOrders) { Text("更早的福利订单和申请 ›") } }
    }
}

/** After a verified payment: the paid order and other benefits to look at. */
@Composable
fun BenefitSuccessScreen(
    order: BenefitOrder,
    products: List<BenefitProduct>,
    onOpenDetail: () -> Unit,
    onOpenPrizes: () -> Unit,
    onOpenBenefit: (Int) -> Unit,
) {
    // There is no back button; back goes to the benefits list, the same place as "continue
    // browsing".
    BenefitPage(title = null, onBack = onOpenPrizes, showBack = false, bottomBar = {
        BenefitFooter {
            BenefitButton("查看订单", onOpenDetail, Modifier.fillMaxWidth(), raised = true)
            BenefitButton("继续逛福利", onOpenPrizes, Modifier.fillMaxWidth())
        }
    }) {
        item { BenefitStateHeader("支付成功", order.statusNote()) }
        item {
            BenefitPanel {
                BenefitGoods(order.order.purchase.configuration.title, order.cover, order.kindLabel())
                BenefitKeyValue(order.amountLabel(), commerceAmount(order.total))
            }
        }
        // Up to four other products are suggested, leaving out the one just paid for.
        val others = products.filter { it.id != order.order.purchase.configuration.productId }.take(4)
        items(others, key = { it.id }) { product -> BenefitProductCard(product, { onOpenBenefit(product.id) }) }
    }
}
