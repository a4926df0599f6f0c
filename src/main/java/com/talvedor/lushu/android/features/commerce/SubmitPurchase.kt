/*
 * Submits one purchase per product through keyed operations and reuses an earlier confirmed order;
 * it then records whether the purchase is frozen, conflicting or resolved.
 */
package com.talvedor.lushu.android.features.commerce

internal suspend fun CommerceController.submitPurchase(current: CommerceUiState, c: CommerceConfiguration) {
    commerceRequire(current.draft.termsAccepted, "请阅读并确认${c.kind.termsTitle}")
    // Repeated submits for the same product share this key.
    val key = "purchase:${c.productId}"
    // An earlier attempt under the same key already has a confirmed order.
    operations.pending(key)?.confirmedId?.let { cached ->
        update { it.copy(createdOrderId = cached) }
        return
    }
    fun finishPurchase() {
        // While the gateway is inactive, the pending operation is ignored, so all three flags end
        // up false.
        val pending = if (gateway.active()) operations.pending(key) else null
        update {
            it.copy(
                purchaseFrozen = pending != null,
                purchaseConflict = pending?.conflict == true,
                purchaseResolved = pending?.confirmedId != null,
            )
        }
    }
    try {
        // Draft checks run inside this payload builder.
        val order = operations.execute(key, { requestId -> current.draft.purchase(c).payload(requestId) },
            gateway::create, CommerceOrder::orderId)
        update { it.copy(createdOrderId = order.orderId, order = order, purchaseFrozen = true, purchaseResolved = true) }
    } catch (error: Throwable) {
        // The flags are refreshed before rethrowing, so a failed attempt still shows any operation
        // that stayed pending.
        finishPurchase()
        throw error
    }
    finishPurchase()
}
