/*
 * Function object that calls onRecord with the captured claim's id when invoked.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitClaimRecordAction(
    private val onRecord: (String) -> Unit,
    private val claim: BenefitClaim
) : () -> Unit {
    override fun invoke() {
        onRecord(claim.id)
    }
}
