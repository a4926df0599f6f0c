/*
 * Reads an order's id through indexing syntax.
 */
package com.talvedor.lushu.android.features.commerce

private object SubmitPurchaseOrderIdGetter {
    operator fun get(it: CommerceOrder) = it.orderId
}
