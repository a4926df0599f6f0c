/*
 * A selectable benefit product option; enabled marks whether it can be chosen.
 */
package com.talvedor.lushu.android.features.listings

data class BenefitSkuOption(
    val id: String,
    val name: String,
    val amount: Int,
    val revision: String,
    val enabled: Boolean,
)
