/*
 * Function object that calls onPrimary with the captured claim's id when invoked.
 */
package com.talvedor.lushu.android.features.benefits

internal class BenefitClaimPrimaryAction(
    private val onPrimary: (String) -> Unit,
    private val claim: BenefitClaim
) : () -> Unit {
    override fun invoke() {
        onPrimary(claim.id)
    }
}
