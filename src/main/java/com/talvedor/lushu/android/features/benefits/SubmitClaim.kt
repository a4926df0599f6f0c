package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commerceRequire

internal suspend fun BenefitController.submitClaim(
    snapshot: BenefitUiState,
    product: BenefitProduct,
) {
    // Submission needs a positive eligibility result already in the snapshot.
    commerceRequire(snapshot.eligibility?.eligible == true)
    val journal = "claim:${product.id}"
    try {
        val claim = operations().execute(
            namespace = journal,
            resume = { given -> replayBody(journal, given) { benefitClaimPayload(product, snapshot.input, given) } },
            create = { body -> gateway.createClaim(product.id, body) },
            idOf = { result -> result.id },
        )
        update {
            it.copy(
                input = BenefitInput(),
                createdClaim = claim,
                showOrderDialog = true,
                submitConflict = false,
            )
        }
        // Cleared only after a successful create.
        originalBody = null
    } finally {
        // Runs even when execute throws, so the journal is refreshed after failures too.
        refreshJournal(journal)
    }
}
