/*
 * Maps a benefit claim to its id, usable wherever a key function is expected.
 */
package com.talvedor.lushu.android.features.benefits

private object BenefitClaimIdGetter : (BenefitClaim) -> String {
    override fun invoke(claim: BenefitClaim): String = claim.id
}
