/*
 * Holds benefit quota counts and derives the largest quantity one order may take.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitQuota(
    val perUserLimit: Int?,
    val occupied: Long,
    val remaining: Long?,
    val maxQuantityPerOrder: Int,
) {
    /**
     * Smallest of 99, per-order cap and remaining: remaining 5, per-order 10 gives 5; null
     * remaining counts as 99.
     */
    val maximum: Int get() = minOf(99L, maxQuantityPerOrder.toLong(), remaining ?: 99L).toInt()
}
