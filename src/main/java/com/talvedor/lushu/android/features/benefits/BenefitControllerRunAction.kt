/*
 * Executes a commerce action on a benefit order through the operations helper, then reloads the
 * order. When a product is selected, it also reloads that product's eligibility.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceAction

internal suspend fun BenefitController.runAction(order: BenefitOrder, action: CommerceAction, note: String?) {
    // The key is tied to the order revision, so a retried action is not executed twice.
    val idempotencyKey = "action:${order.id}:${action.name}:${order.order.revision}"
    operations().execute(
        idempotencyKey,
        { commandId -> order.action(action, commandId, note.orEmpty()) },
        { request -> gateway.action(order.id, request); order.id },
        { expectedOrderId -> expectedOrderId },
    )
    // The reload runs only after execute returns without throwing, and clearing error and notice
    // lets the refreshed order replace earlier messages.
    val refreshed = gateway.order(order.id)
    update { it.copy(order = refreshed, error = null, notice = null) }
    state.value.product?.let { product ->
        val eligibility = gateway.eligibility(product.id)
        update { it.copy(eligibility = eligibility) }
    }
}
