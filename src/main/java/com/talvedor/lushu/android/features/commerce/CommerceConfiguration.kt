/*
 * Holds one product's purchase settings, computes an order total from a quantity, and picks a
 * payment hint text from the charge type.
 */
package com.talvedor.lushu.android.features.commerce

data class CommerceConfiguration(
    val productId: Int,
    val revision: String,
    val kind: CommerceKind,
    val charge: CommerceCharge,
    val enabled: Boolean,
    val appointmentRequired: Boolean,
    val storeId: String?,
    val terms: String,
    val title: String,
    val unitAmount: Int,
    val skus: List<CommerceSku> = emptyList()
) {
    /** Validates the quantity and returns the total, which must stay within Int range. */
    fun total(quantity: Int): Long {
        // Quantity is checked before any arithmetic, so only 1 through 99 inclusive reach the
        // multiplication.
        commerceRequire(quantity in 1..99, "数量请填写1至99")
        // Widening to Long keeps the product exact, e.g. 30,000,000 × 99 = 2,970,000,000, which
        // overflows Int but is caught below.
        val value = unitAmount.toLong() * quantity
        commerceRequire(value <= Int.MAX_VALUE, "订单金额超过可购买范围")
        return value
    }

    val chargeHint: String
        get() = when (charge) {
            // As an expression, this when must cover every CommerceCharge value.
            CommerceCharge.INTENTION_FEE -> "当前支付为意向费，支付不代表已结清；工作人员确认结算后安排交付。"
            CommerceCharge.OFFLINE_SETTLEMENT -> "本商品线下结算，页面金额0不表示免费，工作人员确认结算后安排交付。"
            CommerceCharge.FULL_PRICE -> "按所选规格售价付款，付款确认后等待发货。"
        }
}
