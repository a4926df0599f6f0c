package com.talvedor.lushu.android.features.listings

/**
 * 购买下单选择：所选 SKU 及其版本、金额、目录版本与数量。
 */
data class BenefitProductSelection(
    val skuId: String,
    val skuRevision: String,
    val amount: Int,
    val configurationRevision: String,
    val quantity: Int,
)
