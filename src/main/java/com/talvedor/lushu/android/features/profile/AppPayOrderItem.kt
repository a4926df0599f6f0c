/*
 * Describes one payment order, with each display value recomputed from the raw fields on every
 * read.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.features.terms.ResourceTerms

data class AppPayOrderItem(
    val outOrderNo: String,
    val appProfile: String,
    val productType: String,
    val productId: Int?,
    val description: String,
    val totalAmountFen: Long?,
    val status: String,
    val createdAt: String,
    val canClose: Boolean,
    val productIdText: String? = null,
) {
    val statusText: String
        get() = appPayStatusText(status)

    val amountText: String
        get() = formatFenAsYuan(totalAmountFen)

    /**
     * If the cleaned description is blank, the title is the product type label plus "订单". It falls
     * back to a fixed placeholder when the type has no label.
     */
    val title: String
        get() = ResourceTerms.permanentWording(description).ifBlank {
            orderProductTypeText(productType)?.let { "${it}订单" } ?: "订单类型待核对"
        }

    val canCancel: Boolean
        get() = appPayOrderCanCancel(this)

    /**
     * The id is only exposed for productType "03" with status "1". For example, "03" with status
     * "0" gives null.
     */
    val routeId: Int?
        get() = productId?.takeIf { productType == "03" && status == "1" }
}
