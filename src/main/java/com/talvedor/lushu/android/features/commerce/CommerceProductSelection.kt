/*
 * Builds a full-price product selection from the UI state's configuration and draft, then rechecks
 * it with the same acceptance rule used for any selection, so a mismatch at either step returns
 * null.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.features.listings.BenefitProductSelection

fun CommerceUiState.selectionForDetail(id: Int): BenefitProductSelection? {
    val config = configuration ?: return null
    if (config.productId != id || config.charge != CommerceCharge.FULL_PRICE) return null
    val sku = config.skus.firstOrNull { it.skuId == draft.skuId && it.enabled } ?: return null
    // The draft quantity is text, so non-numeric input gives null rather than a selection.
    val quantity = draft.quantity.toIntOrNull() ?: return null
    return BenefitProductSelection(
        skuId = sku.skuId,
        skuRevision = sku.revision,
        amount = sku.unitAmount,
        configurationRevision = config.revision,
        quantity = quantity
    ).takeIf { config.acceptsSelection(it) }
}

fun CommerceConfiguration.acceptsSelection(selection: BenefitProductSelection): Boolean =
    enabled &&
        charge == CommerceCharge.FULL_PRICE &&
        revision == selection.configurationRevision &&
        selection.quantity in 1..99 &&
        skus.any {
            // This guards against overflow: a unit amount of 2000000000 times quantity 2 exceeds
            // Int.MAX_VALUE, so the SKU is rejected even though the quantity is within 1..99.
            it.enabled &&
                it.skuId == selection.skuId &&
                it.revision == selection.skuRevision &&
                it.unitAmount == selection.amount &&
                it.unitAmount.toLong() * selection.quantity <= Int.MAX_VALUE
        }
