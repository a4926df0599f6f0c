package com.talvedor.lushu.android.features.benefits

// Products redeemed through HUAZHU are ordered after all others.
private class BenefitCatalogSortComparator : Comparator<BenefitProduct> {
    /**
     * Equal flags compare as 0, so a stable sort keeps incoming order.
     */
    override fun compare(o1: BenefitProduct, o2: BenefitProduct) = compareValues(
        o1.policy.method == BenefitMethod.HUAZHU,
        o2.policy.method == BenefitMethod.HUAZHU
    )
}
