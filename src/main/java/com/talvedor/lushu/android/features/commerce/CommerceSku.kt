/*
 * Value type for one SKU; data-class equality compares all five fields, with enabled defaulting to
 * true.
 */
package com.talvedor.lushu.android.features.commerce

data class CommerceSku(
    val skuId: String,
    val name: String,
    val unitAmount: Int,
    val revision: String,
    val enabled: Boolean = true,
)
