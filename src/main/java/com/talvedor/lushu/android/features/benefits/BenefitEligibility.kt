/*
 * Holds the server's eligibility answer for one product, plus an optional quota and latest claim.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitEligibility(
    val eligible: Boolean,
    val requirement: String,
    val action: String,
    val existingFlow: Boolean,
    val quota: BenefitQuota?,
    val latestClaim: BenefitClaim?,
)
