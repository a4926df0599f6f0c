/*
 * Claims counterpart of the catalog loader: it fetches a page, replaces or appends the list,
 * de-duplicates by id and records the page number and more flag. Gateway failures propagate to the
 * caller.
 */
package com.talvedor.lushu.android.features.benefits

internal suspend fun BenefitController.loadClaims(append: Boolean) {
    val nextPage = if (append) state.value.claimsPage + 1 else 1
    val response = gateway.claims(nextPage)
    update {
        val claims = if (append) it.claims + response.list else response.list
        it.copy(
            claims = claims.distinctBy(BenefitClaim::id),
            claimsPage = nextPage,
            claimsMore = response.hasMore,
        )
    }
}
