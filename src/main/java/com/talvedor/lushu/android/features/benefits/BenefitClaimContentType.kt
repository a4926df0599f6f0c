/*
 * Turns a list index into a content type by applying contentType to the claim at items[index].
 */
package com.talvedor.lushu.android.features.benefits

private class BenefitClaimContentType(
    private val items: List<BenefitClaim>,
    private val contentType: (BenefitClaim) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
