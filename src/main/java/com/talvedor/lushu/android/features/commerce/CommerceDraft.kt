/*
 * Holds the user's order form and builds a CommercePurchase from it for a given configuration;
 * toString hides the entered details.
 */
package com.talvedor.lushu.android.features.commerce

data class CommerceDraft(
    val contactName: String = "",
    val contactPhone: String = "",
    val quantity: String = "1",
    val shipping: CommerceAddress? = null,
    val appointment: String = "",
    val remark: String = "",
    val termsAccepted: Boolean = false,
    val skuId: String? = null,
) {
    fun purchase(config: CommerceConfiguration): CommercePurchase {
        // Full-price products need exactly one enabled SKU matching skuId, because singleOrNull
        // gives null for none or several; other charges ignore skuId.
        val sku = if (config.charge == CommerceCharge.FULL_PRICE) config.skus.singleOrNull {
            it.skuId == skuId && it.enabled
        }.also { commerceRequire(it != null, "请选择商品规格") } else null
        val address = if (config.kind == CommerceKind.PHYSICAL) {
            commerceRequire(shipping != null, "请选择收货地址")
            requireNotNull(shipping).normalized()
        } else null
        // A chosen SKU's unitAmount replaces the configuration's own.
        val effective = if (sku != null) config.copy(unitAmount = sku.unitAmount) else config
        // Non-numeric quantity becomes 0, and an address's receiver replaces the typed contact
        // name and phone.
        return CommercePurchase(effective, quantity.toIntOrNull() ?: 0,
            address?.receiverName ?: contactName, address?.receiverPhone ?: contactPhone,
            address, appointment, remark, sku)
    }
    override fun toString() = "CommerceDraft(redacted)"
}
