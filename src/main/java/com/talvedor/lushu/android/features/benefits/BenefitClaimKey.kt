/*
 * Returns the key for an index by applying key to the claim there.
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitClaimKey(
    private val items: List<BenefitClaim>,
    private val key: (BenefitClaim) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
