/*
 * Value pairing an order id and method with its delivery items.
 */
package com.talvedor.lushu.android.features.benefits

data class BenefitDelivery(
    val orderId: String,
    val method: BenefitMethod,
    val items: List<BenefitDeliveryItem>,
) {
    /**
     * Fixed text keeps all fields out of toString output.
     */
    override fun toString(): String = "BenefitDelivery(redacted)"
}
