/*
 * Submits a benefit claim through the operation runner under the lane "claim:<productId>", stores
 * the returned claim and clears the input. The journal is refreshed whether or not the send
 * succeeds.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commerceRequire

internal suspend fun BenefitController.submitClaim(
    snapshot: BenefitUiState,
    product: BenefitProduct,
) {
    // A null eligibility also fails this check.
    commerceRequire(snapshot.eligibility?.eligible == true)
    val journal = "claim:${product.id}"
    try {
        val claim = operations().execute(
            lane = journal,
            makeBody = { given -> replayBody(journal, given) { benefitClaimPayload(product, snapshot.input, given) } },
            send = { body -> gateway.createClaim(product.id, body) },
            identity = { result -> result.id },
        )
        update {
            it.copy(
                input = BenefitInput(),
                claim = claim,
                conflict = false,
            )
        }
        originalBody = null
    } finally {
        // Runs even when execute throws, so the journal state is always reloaded.
        refreshJournal(journal)
    }
}
