/*
 * Holds an order's delivered content; toString hides both fields.
 */
package com.talvedor.lushu.android.features.commerce

data class CommerceDelivery(val orderId: String, val content: String) {
    override fun toString() = "CommerceDelivery(redacted)"
}
