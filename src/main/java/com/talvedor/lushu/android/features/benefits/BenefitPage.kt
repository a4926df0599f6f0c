/*
 * Holds one page of a paged list.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitPage<T>(
    val list: List<T>,
    val page: Int,
    val limit: Int,
    val total: Long
) {
    /**
     * With page 2, limit 20 and total 45, the check is 40 < 45, so this is true.
     */
    val hasMore: Boolean get() = page.toLong() * limit < total

    override fun toString(): String = "BenefitPage(page=$page, size=${list.size})"
}
