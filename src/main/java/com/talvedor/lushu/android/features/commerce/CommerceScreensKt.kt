package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvedor.lushu.android.features.listings.BenefitSkuOption
import com.talvedor.lushu.android.features.terms.DigitalPurchaseDisclosure
import com.talvedor.lushu.android.features.terms.ResourceLegalLinks
import com.talvedor.lushu.android.features.terms.ResourceTerms
import com.talvedor.lushu.android.ui.theme.PtlsColors

@Composable
fun CommercePurchaseScreen(
    productId: Int,
    controller: CommerceController,
    onBack: () -> Unit,
    onOrders: () -> Unit,
    onAddresses: () -> Unit,
    onCreated: (String) -> Unit,
    onLegalLink: ((String) -> Unit)? = null,
) {
    val state by controller.state.collectAsState()
    LaunchedEffect(controller, productId) { controller.loadProduct(productId) }
    // Runs again whenever a new order id appears, so each created order is handed over at most
    // once per id.
    LaunchedEffect(state.createdOrderId) {
        val created = state.createdOrderId
        // Only hand over an order that was created for this product.
        val loadedCreated = created?.takeIf { state.order?.purchase?.configuration?.productId == productId }
        if (loadedCreated != null) {
            // The controller is told the order was consumed before navigation leaves this screen.
            controller.consumeCreated()
            onCreated(loadedCreated)
        }
    }
    val production = state.configuration
    val revision = production?.revision
    // Acceptance resets to false whenever the product or its configuration revision changes, so an
    // earlier acceptance never carries over to new terms. It is not kept across configuration
    // changes.
    val disclosureAccepted = remember(revision, productId) { mutableStateOf(false) }
    // Survives configuration changes but starts closed again for a different product.
    var sheetOpen by rememberSaveable(productId) { mutableStateOf(false) }
    // Every purchase action is disabled while loading, busy, paying or frozen.
    val actionReady = !state.busy && !state.loading && !state.purchaseFrozen && !state.paymentBusy
    if (sheetOpen && production != null) {
        ProductSpecificationSheet(
            title = production.title,
            options = production.skus.map {
                BenefitSkuOption(
                    id = it.skuId,
                    name = it.name,
                    price = it.unitAmount,
                    enabled = it.enabled,
                    revision = it.revision,
                )
            },
            currentSkuId = state.draft.skuId,
            quantity = state.draft.quantity.toIntOrNull() ?: 1,
            onDismiss = { sheetOpen = false },
            { sku, quantity ->
                controller.editDraft { it.copy(quantity = quantity.toString(), termsAccepted = false, skuId = sku.id) }
                sheetOpen = false
            },
        )
    }
    var termsOpen by remember { mutableStateOf(false) }
    if (termsOpen && production != null) {
        // Without a link handler the legal links get none. With one, the dialog closes before the
        // link opens.
        val openLegal: ((String) -> Unit)? = onLegalLink?.let { open ->
            { url ->
                termsOpen = false
                open(url)
            }
        }
        AlertDialog(
            onDismissRequest = { termsOpen = false },
            confirmButton = { TextButton(onClick = { termsOpen = false }) { Text(ResourceLabels.confirm) } },
            title = { Text(production.kind.termsTitle) },
            text = {
                LazyColumn {
                    item { Text(production.terms) }
                    item { ResourceLegalLinks(onOpen = openLegal) }
                }
            },
        )
    }
    var reconfirmPrompt by remember { mutableStateOf(false) }
    if (reconfirmPrompt) {
        AlertDialog(
            onDismissRequest = { reconfirmPrompt = false },
            confirmButton = {
                TextButton(onClick = { reconfirmPrompt = false; controller.reconfirmPurchase() }) {
                    Text(ResourceLabels.confirm)
                }
            },
            dismissButton = { TextButton(onClick = { reconfirmPrompt = false }) { Text(ResourceLabels.cancel) } },
            title = { Text("重新确认下单") },
            text = { Text("将按当前商品与协议重新确认。原协议验签通过只能证明签署事实，不能保证未来仍有效。") },
        )
    }
    CommercePage(
        title = production?.kind?.checkoutTitle ?: "查看购买方式",
        onBack = onBack,
        actions = {
            TextButton(onClick = onOrders, colors = ButtonDefaults.textButtonColors(contentColor = PtlsColors.inverseText)) {
                Text("查看订单")
            }
        },
        bottomBar = {
            if (production != null && !state.purchaseFrozen) {
                Surface(shadowElevation = 4.dp, color = PtlsColors.pageBackground) {
                    purchaseBody(production, state, actionReady, controller, { termsOpen = true }, { sheetOpen = true }, onAddresses)
                }
            }
        },
    ) {
        item { productItem(controller, productId, state) }
        if (state.purchaseFrozen) item { frozenPurchaseItem(controller, onLegalLink, productId, state, { reconfirmPrompt = true }) }
        state.configuration?.let { current ->
            if (!ResourceTerms.preview && current.kind == CommerceKind.CARD_ACTIVATION) {
                item { StateUnavailablePage("礼品卡功能存在", "待首发合规确认，首版不可购买", "如果你已有礼品卡，请等待上线通知后再激活。") {} }
            }
            if (ResourceTerms.preview && current.kind == CommerceKind.CARD_ACTIVATION) {
                item { DigitalPurchaseDisclosure(disclosureAccepted.value) { disclosureAccepted.value = it } }
            }
            if (current.kind == CommerceKind.PHYSICAL) item { addressesItem(onAddresses, actionReady, state) }
            item {
                Text(current.title, style = MaterialTheme.typography.titleLarge)
                Text(current.kind.label())
                // The per-unit amount is shown only for intention-fee products.
                if (current.charge == CommerceCharge.INTENTION_FEE) {
                    Text("每份意向费 ${commerceAmount(current.unitAmount.toLong())}")
                }
                Text(current.chargeHint)
            }
            item { purchaseActionsItem(current, { sheetOpen = true }, controller, state) }
            item {
                Card {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(current.kind.termsTitle, style = MaterialTheme.typography.titleSmall)
                        Text(current.terms)
                    }
                }
            }
        }
    }
}
