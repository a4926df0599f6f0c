/*
 * Creates an order under the lane "purchase:<productId>", building the body from the snapshot
 * through replayBody. It then stores the order, clears the input and requests payment when the
 * order allows it.
 */
package com.talvedor.lushu.android.features.benefits

internal suspend fun BenefitController.submitPurchase(
    product: BenefitProduct,
    snapshot: BenefitUiState,
) {
    val journal = "purchase:${product.id}"
    try {
        val order = operations().execute(
            lane = journal,
            makeBody = { given ->
                replayBody(journal, given) {
                    val payload = BenefitPurchase(
                        product,
                        snapshot.skuId.orEmpty(),
                        snapshot.quantity,
                        snapshot.input,
                        snapshot.shipping,
                    )
                    payload.payload(
                        given,
                        snapshot.eligibility?.quota ?: throw BenefitFailure(23920),
                    )
                }
            },
            send = { body -> gateway.createOrder(body) },
            identity = { result -> result.id },
        )
        update {
            it.copy(
                input = BenefitInput(),
                order = order,
                paymentRequested =
                    if (order.canPay) order.id else null,
                conflict = false,
            )
        }
        originalBody = null
    } finally {
        // Reloads the purchase journal even when execute throws.
        refreshJournal(journal)
    }
}
