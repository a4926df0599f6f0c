/*
 * Resumes a product's pending purchase operation and publishes the resulting order into controller
 * state; nothing happens when no operation is pending under the product's key. A confirmed
 * operation is reloaded by its id. Otherwise the operation is executed to create the order, which
 * must belong to the same product.
 */
package com.talvedor.lushu.android.features.commerce

internal class CommerceRestorePurchaseAction(
    private val id: Int,
    private val controller: CommerceController,
) {
    suspend operator fun invoke() {
        val key = "purchase:$id"
        val existing = controller.operations.pending(key) ?: return
        // Terms acceptance is demanded only when no order has been confirmed yet.
        commerceRequire(
            existing.confirmedId != null ||
                controller._state
                    .value.draft.termsAccepted,
            "请先阅读并同意《用户服务协议》《隐私政策》",
        )
        val currentOrder =
            existing.confirmedId?.let {
                controller.gateway
                    .order(
                        it,
                    )
            } ?: controller.operations.execute(
                key,
                { error("Existing intent required") },
                {
                    controller.gateway
                        .create(
                            it,
                        )
                },
                CommerceOrder::orderId,
            )
        commerceRequire(
            currentOrder.purchase.configuration
                .productId == id,
        )
        controller.update {
            it.copy(
                loading = false,
                createdOrderId = currentOrder.orderId,
                order = currentOrder,
            )
        }
    }
}
