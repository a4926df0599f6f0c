/*
 * Checks a purchase against its product configuration and turns it into a JSON order object.
 * payload runs every check first and writes nothing until all of them pass. The configuration's
 * charge decides whether a SKU is required, and its kind decides which of shipping and appointment
 * may be present.
 */
package com.talvedor.lushu.android.features.commerce

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds contact details, shipping and notes, so toString is overridden to keep them out of logs.
 */
data class CommercePurchase(
    val configuration: CommerceConfiguration,
    val quantity: Int,
    val contactName: String,
    val contactPhone: String,
    val shipping: CommerceAddress? = null,
    val appointmentRequest: String = "",
    val remark: String = "",
    val sku: CommerceSku? = null,
) {
    fun payload(requestId: String): JsonObject {
        commerceRequire(commerceRequestIdValid(requestId))
        commerceRequire(configuration.enabled, "当前商品暂不可购买")
        // Called only for its checks; the result is discarded.
        configuration.total(quantity)
        if (configuration.charge == CommerceCharge.FULL_PRICE) {
            commerceRequire(configuration.kind == CommerceKind.PHYSICAL && sku != null, "请选择商品规格")
            requireCommerceSku(requireNotNull(sku))
            // The SKU must still be enabled, match the configured unit price, and have a revision
            // no newer than the configuration's.
            commerceRequire(sku.enabled && sku.unitAmount == configuration.unitAmount && sku.revision.toLong() <= configuration.revision.toLong(), "规格或价格已变化，请重新确认")
        } else commerceRequire(sku == null)
        val name = commerceText(contactName, 64); val phone = commercePhone(contactPhone)
        val appointment = commerceText(appointmentRequest, 500, false)
        val notes = commerceText(remark, 500, false)
        // Physical goods need shipping and no appointment, and card activation allows neither.
        // Reservations forbid shipping and need an appointment only when the configuration
        // requires one.
        when (configuration.kind) {
            CommerceKind.PHYSICAL -> commerceRequire(shipping != null && appointment.isEmpty(), "请确认收货地址")
            CommerceKind.CARD_ACTIVATION -> commerceRequire(shipping == null && appointment.isEmpty())
            CommerceKind.RESERVATION_SERVICE -> commerceRequire(shipping == null && (!configuration.appointmentRequired || appointment.isNotEmpty()), "请填写预约需求")
        }
        return buildJsonObject {
            put("requestId", requestId)
            put("productId", configuration.productId)
            put("configurationRevision", configuration.revision)
            sku?.let { put("skuId", it.skuId) }
            put("quantity", quantity)
            put("contactName", name)
            put("contactPhone", phone)
            // Shipping is sent in normalized form, and the optional fields are added only when
            // present.
            shipping?.normalized()?.let { put("shipping", it.json()) }
            if (configuration.kind == CommerceKind.RESERVATION_SERVICE && appointment.isNotEmpty()) put("appointmentRequest", appointment)
            if (notes.isNotEmpty()) put("remark", notes)
        }
    }

    override fun toString(): String = "CommercePurchase(redacted)"
}
