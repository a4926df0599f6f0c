/*
 * Reopens a rejected claim after re-checking freshly fetched product data and eligibility, settles
 * any pending claim journal for that product, then resets claim state and passes the product id to
 * onReady.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commerceRequire

internal suspend fun BenefitController.prepareReapply(
    claim: BenefitClaim,
    onReady: (Int) -> Unit,
) {
    // Only rejected claims pass this check.
    commerceRequire(claim.state == BenefitClaimState.REJECTED)
    val product = gateway.product(claim.productId).also { fresh ->
        commerceRequire(fresh.id == claim.productId)
        commerceRequire(
            !fresh.policy.paid &&
                !fresh.policy.existingFlow,
        )
    }
    commerceRequire(
        gateway.eligibility(product.id).eligible,
        "当前领取条件有变化，请先查看商品详情",
    )
    val journal = "claim:${product.id}"
    // A pending claim journal blocks the retry unless it belongs to this claim or is marked as a
    // conflict.
    operations().pending(journal)?.let { pending ->
        commerceRequire(
            pending.confirmedId == claim.id ||
                pending.conflict,
            "另一次领取结果待确认，请先查看商品详情",
        )
        operations().beginConfirmedNewIntent(journal)
    }
    originalBody = null
    update { current ->
        current.copy(
            eligibility = null,
            claim = null,
            conflict = false,
            input = BenefitInput(),
        )
    }
    onReady(product.id)
}
