package com.talvedor.lushu.android.features.listings

/** 权益商品目录：revision 为目录版本。 */
data class BenefitProductOptions(
    val revision: String,
    val skus: List<BenefitSkuOption>,
)
