/*
 * Renders the checkout for one product from the CommerceController's state flow.
 * CommercePurchaseScreen loads the product and passes a newly created order id to onCreated. Over
 * a CommercePage it can show a spec sheet, a terms dialog and a reconfirm dialog. The page's list
 * holds conflict items, product details, fields and terms, and its bottom bar (purchaseBody) holds
 * consent and the submit button. Child composables get the shared sheetOpenState and
 * reconfirmState handles so they can open the sheet or the reconfirm prompt themselves.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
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
    // The State handle itself is passed to child composables, which read its value when they
    // compose, while the delegated `state` below serves this function.
    val stateHolder = controller.state.collectAsState()
    val state by stateHolder
    // Keyed on controller and productId, so loading restarts only when one of them changes, not on
    // every recomposition.
    LaunchedEffect(controller, productId) { controller.loadProduct(productId) }
    // Runs each time createdOrderId changes; a null id does nothing.
    LaunchedEffect(state.createdOrderId) {
        val created = state.createdOrderId
        // Only hand over an order that was created for this product.
        val loadedCreated = created?.takeIf { state.order?.purchase?.configuration?.productId == productId }
        // When the order belongs to another product, the id is neither consumed nor forwarded and
        // stays in state.
        if (loadedCreated != null) {
            controller.consumeCreated()
            onCreated(loadedCreated)
        }
    }
    val production = state.configuration
    val revision = production?.revision
    // The remember keys make the disclosure consent start again at false whenever the
    // configuration revision or product changes; unlike the sheet flag it is not saved across
    // recreation.
    val disclosureAccepted = remember(revision, productId) { mutableStateOf(false) }
    // Saved across configuration changes and reset per product, so a rotation keeps an open spec
    // sheet open.
    val sheetOpenState = rememberSaveable(productId) { mutableStateOf(false) }
    var sheetOpen by sheetOpenState
    // All four flags must be false, so for example paymentBusy alone disables both the consent
    // checkbox and the submit button.
    val actionReady = !state.busy && !state.loading && !state.purchaseFrozen && !state.paymentBusy
    // If the flag is set while the configuration is still null, the sheet appears as soon as the
    // configuration arrives.
    if (sheetOpen && production != null) {
        ProductSpecificationSheet(
            title = production.title,
            skus = production.skus.map {
                BenefitSkuOption(
                    id = it.skuId,
                    name = it.name,
                    amount = it.unitAmount,
                    enabled = it.enabled,
                    revision = it.revision,
                )
            },
            initialSelectedId = state.draft.skuId,
            initialQuantity = state.draft.quantity.toIntOrNull() ?: 1,
            onDismiss = { sheetOpen = false },
            onConfirm = { sku, quantity ->
                controller.editDraft { it.copy(quantity = quantity.toString(), termsAccepted = false, skuId = sku.id) }
                sheetOpen = false
            },
        )
    }
    var termsOpen by remember { mutableStateOf(false) }
    if (termsOpen && production != null) {
        // Without onLegalLink this stays null; otherwise the terms dialog closes first and then
        // the URL is forwarded.
        val openLegal: ((String) -> Unit)? = onLegalLink?.let { open ->
            { url ->
                termsOpen = false
                open(url)
            }
        }
        AlertDialog(
            onDismissRequest = { termsOpen = false },
            confirmButton = { TextButton(onClick = { termsOpen = false }) { Text("确认") } },
            title = { Text(production.kind.termsTitle) },
            text = {
                LazyColumn {
                    item { Text(production.terms) }
                    item { ResourceLegalLinks(onOpenDocument = openLegal) }
                }
            },
        )
    }
    // Plain remember rather than saveable; conflictItem gets the same MutableState so it can raise
    // this prompt.
    val reconfirmState = remember { mutableStateOf(false) }
    var reconfirmPrompt by reconfirmState
    if (reconfirmPrompt) {
        AlertDialog(
            onDismissRequest = { reconfirmPrompt = false },
            confirmButton = {
                TextButton(onClick = { reconfirmPrompt = false; controller.reconfirmPurchase() }) {
                    Text("确认")
                }
            },
            dismissButton = { TextButton(onClick = { reconfirmPrompt = false }) { Text("取消") } },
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
                    purchaseBody(production, stateHolder, actionReady, controller, { termsOpen = true }, sheetOpenState, onAddresses)
                }
            }
        },
    ) {
        item { conflictErrorItem(stateHolder, controller, productId) }
        // conflictItem takes a non-null callback, so a missing onLegalLink becomes a no-op.
        if (state.purchaseFrozen) item { conflictItem(stateHolder, controller, onLegalLink ?: {}, productId, reconfirmState) }
        state.configuration?.let { current ->
            if (!ResourceTerms.preview && current.kind == CommerceKind.CARD_ACTIVATION) {
                item { StateUnavailablePage("礼品卡功能存在", "待首发合规确认，首版不可购买", "如果你已有礼品卡，请等待上线通知后再激活。") {} }
            }
            if (ResourceTerms.preview && current.kind == CommerceKind.CARD_ACTIVATION) {
                item { DigitalPurchaseDisclosure(disclosureAccepted.value) { disclosureAccepted.value = it } }
            }
            if (current.kind == CommerceKind.PHYSICAL) item { shippingItem(stateHolder, actionReady, onAddresses) }
            item {
                Text(current.title, style = MaterialTheme.typography.titleLarge)
                Text(current.kind.label())
                if (current.charge == CommerceCharge.INTENTION_FEE) {
                    // unitAmount is widened to Long before commerceAmount formats it.
                    Text("每份意向费 ${commerceAmount(current.unitAmount.toLong())}")
                }
                Text(current.chargeHint)
            }
            item { CommercePurchaseFields(current, sheetOpenState, controller, stateHolder) }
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

/** Bottom bar of a purchase: terms consent, then the button for the next step (purchaseClick). */
@Composable
private fun purchaseBody(
    configuration: CommerceConfiguration,
    state: State<CommerceUiState>,
    actionReady: Boolean,
    controller: CommerceController,
    onTerms: () -> Unit,
    specPickerVisible: MutableState<Boolean>,
    onAddresses: () -> Unit,
) = Column(Modifier.navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Reading state.value inside the Column makes the bottom bar recompose when the draft changes.
    val draft = state.value.draft
    // An address is required only for physical goods and only while no shipping is set in the
    // draft.
    val needsAddress = configuration.kind == CommerceKind.PHYSICAL && draft.shipping == null
    // A SKU choice is pending only for full-price products whose draft has no skuId.
    val hasSpecChoice = configuration.charge == CommerceCharge.FULL_PRICE && draft.skuId == null
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(draft.termsAccepted, controller::acceptTerms, enabled = actionReady, modifier = Modifier.testTag("commerce_terms_consent"))
        TextButton(onTerms) { Text(configuration.kind.termsTitle) }
    }
    Button(
        onClick = { purchaseClick(configuration, needsAddress, hasSpecChoice, controller, specPickerVisible, onAddresses) },
        modifier = Modifier.fillMaxWidth().testTag("commerce_submit_purchase"),
        enabled = actionReady && (needsAddress || hasSpecChoice || draft.termsAccepted),
    ) { purchaseButtonLabel(state, hasSpecChoice, configuration, needsAddress) }
}

/** A product that exists but can't be bought yet: what it is and why. */
@Composable
private fun StateUnavailablePage(title: String, subtitle: String, message: String, onAction: () -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(subtitle)
        // The explanatory message uses the smaller body style below the title and subtitle.
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
