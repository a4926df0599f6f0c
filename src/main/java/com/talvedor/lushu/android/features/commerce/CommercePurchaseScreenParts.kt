/*
 * Builds parts of the commerce purchase screen: a purchase click handler with a matching button
 * label, an error item, a restore-or-conflict item and a shipping address card. Each part reads
 * CommerceUiState through a State and sends actions to CommerceController or to callbacks from the
 * caller. purchaseClick and purchaseButtonLabel test the same conditions in the same order, so the
 * label names the step the click will take. While busy, the label shows a submitting text instead.
 */
package com.talvedor.lushu.android.features.commerce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvedor.lushu.android.features.terms.ResourceLegalLinks
import com.talvedor.lushu.android.features.terms.VersionedTermsCheckbox
import com.talvedor.lushu.android.ui.theme.PtlsColors

// Full-price products with a spec choice open the spec picker first, then the address picker
// if one is needed, otherwise the purchase is submitted.
internal fun purchaseClick(
    configuration: CommerceConfiguration,
    needsAddress: Boolean,
    hasSpecChoice: Boolean,
    controller: CommerceController,
    specPickerVisible: MutableState<Boolean>,
    openAddressPicker: () -> Unit
) {
    // Order matters. The spec check runs before the address check, so a full-price product with a
    // spec choice opens the spec picker even when an address is also needed. If hasSpecChoice is
    // true but the charge is not FULL_PRICE and needsAddress is true, the address picker opens
    // instead.
    when {
        hasSpecChoice && configuration.charge == CommerceCharge.FULL_PRICE ->
            specPickerVisible.value = true
        needsAddress -> openAddressPicker()
        else -> controller.submitPurchase()
    }
}

/**
 * Keep these branches in step with purchaseClick. The busy check comes first so an in-flight
 * submission hides the next-step text.
 */
@Composable
internal fun RowScope.purchaseButtonLabel(
    state: State<CommerceUiState>,
    hasSpecChoice: Boolean,
    configuration: CommerceConfiguration,
    needsAddress: Boolean
) {
    Text(
        text = when {
            state.value.busy -> "正在提交…"
            hasSpecChoice && configuration.charge == CommerceCharge.FULL_PRICE -> "选择规格"
            needsAddress -> "选择收货地址"
            else -> configuration.kind.submitLabel
        }
    )
}

@Composable
internal fun LazyItemScope.conflictErrorItem(
    state: State<CommerceUiState>,
    controller: CommerceController,
    productId: Int
) {
    // The lambda given to CommerceError reloads the same product by productId.
    CommerceError(state.value) { controller.loadProduct(productId) }
}

@Composable
internal fun LazyItemScope.conflictItem(
    state: State<CommerceUiState>,
    controller: CommerceController,
    onLegalLinkClick: (String) -> Unit,
    productId: Int,
    newOrderRequested: MutableState<Boolean>
) {
    // A conflict asks the user to check their own orders and reconfirm. Otherwise the text says
    // the earlier submission was kept and can be restored without placing a duplicate order.
    Text(
        if (state.value.purchaseConflict) {
            "资料或状态有变化，请先查看本人订单，再重新确认。"
        } else {
            "保留了上次提交的原资料，可恢复结果，避免重复下单。"
        }
    )
    // Restoring is offered only when there is no conflict. The terms checkbox and legal links
    // appear only until the purchase is resolved, because a resolved purchase does not need
    // consent to restore.
    if (!state.value.purchaseConflict) {
        if (!state.value.purchaseResolved) {
            VersionedTermsCheckbox(
                state.value.draft.termsAccepted,
                controller::acceptTerms,
                "commerce_restore_terms_consent",
                !state.value.busy && !state.value.loading
            )
            ResourceLegalLinks(onOpenDocument = onLegalLinkClick)
        }
        // For example, with purchaseResolved false and termsAccepted false, the button stays
        // disabled even when nothing is busy or loading.
        Button(
            enabled = !state.value.busy && !state.value.loading && !state.value.paymentBusy &&
                (state.value.purchaseResolved || state.value.draft.termsAccepted),
            onClick = { controller.restorePurchase(productId) }
        ) { Text("恢复原结果") }
    }
    // This button needs a loaded configuration plus either a conflict or a resolved purchase. It
    // only sets newOrderRequested and leaves the follow-up to the caller.
    if (state.value.configuration != null &&
            (state.value.purchaseConflict || state.value.purchaseResolved)) {
        OutlinedButton(
            enabled = !state.value.busy && !state.value.loading && !state.value.paymentBusy,
            onClick = { newOrderRequested.value = true }
        ) { Text(if (state.value.purchaseResolved) state.value.configuration?.kind?.buyAgainLabel ?: "再下一单" else "查看后重新填写") }
    }
}

@Composable
internal fun LazyItemScope.shippingItem(
    state: State<CommerceUiState>,
    enabled: Boolean,
    onShippingClick: () -> Unit
) {
    // The whole card is the click target, so a disabled card blocks changing the address. The test
    // tag lets UI tests find this entry.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().testTag("commerce_shipping_entry"),
        enabled = enabled,
        onClick = onShippingClick
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("收货地址", color = PtlsColors.secondaryText, style = MaterialTheme.typography.labelLarge)
            val shipping = state.value.draft.shipping
            // With no shipping chosen, only a prompt shows. Otherwise the card shows the
            // receiver's name and phone, the region label with the address detail, and a prompt to
            // change the address.
            if (shipping == null) {
                Text("选择收货地址", color = PtlsColors.brandGreen)
            } else {
                Text("${shipping.receiverName}  ${shipping.receiverPhone}", style = MaterialTheme.typography.titleMedium)
                Text("${shipping.regionLabel()}\n${shipping.addressDetail}")
                Text("更换收货地址 ›", color = PtlsColors.brandGreen)
            }
        }
    }
}
