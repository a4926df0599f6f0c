/*
 * Holds one fee choice: its index, display label and exact decimal amount.
 */
package com.talvedor.lushu.android.features.listings

import java.math.BigDecimal

data class ActivityFeeOption(
    val index: Int,
    val label: String,
    val amount: BigDecimal,
)
