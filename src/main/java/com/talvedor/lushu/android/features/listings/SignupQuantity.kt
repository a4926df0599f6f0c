/*
 * Describes one selectable quantity field: bounds, optional default and unit, required flag,
 * optional price.
 */
package com.talvedor.lushu.android.features.listings

import java.math.BigDecimal

data class SignupQuantity(
    val key: String,
    val label: String,
    val unit: String?,
    val default: Int?,
    val min: Int,
    val max: Int,
    val required: Boolean,
    val price: BigDecimal?,
)
