/*
 * One page of orders. A full page below page 10,000 suggests more remain.
 */
package com.talvedor.lushu.android.features.commerce

data class CommercePage(
    val list: List<CommerceOrder>,
    val page: Int,
    val limit: Int
) {
    val mayHaveMore: Boolean get() = list.size == limit && page < 10_000
}
