/*
 * Holds one benefit claim, with its state, policy, field values keyed by BenefitField and display
 * data.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitClaim(
    val id: String,
    val productId: Int,
    val revision: String,
    val state: BenefitClaimState,
    val policy: BenefitPolicy,
    val fields: Map<BenefitField, String>,
    val createdAt: String,
    val title: String,
    val cover: String?,
    val rejectionMessage: String?
) {
    /**
     * Only CLAIMED grants access; USED, EXPIRED and every other state give false.
     */
    val canAccess: Boolean get() = state == BenefitClaimState.CLAIMED
    override fun toString(): String = "BenefitClaim(redacted)"
}
