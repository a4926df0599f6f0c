/*
 * Builds the JSON request body for buying a paid benefit product, after checking the request id,
 * quantity, SKU, identity and shipping rules in turn. The checks go through commerceRequire, with
 * a user-facing message where one is given. The body then carries both product revisions, the
 * shipping address for physical goods, the policy's input fields, the remark and consent entries.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.CommerceAddress
import com.talvedor.lushu.android.features.commerce.commerceRequestIdValid
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.commerceText
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class BenefitPurchase(
    val product: BenefitProduct,
    val skuId: String,
    val quantity: Int,
    val input: BenefitInput = BenefitInput(),
    val shipping: CommerceAddress? = null,
    val remark: String = "",
) {
    fun payload(requestId: String, quota: BenefitQuota): JsonObject {
        commerceRequire(commerceRequestIdValid(requestId) && product.policy.paid)
        // The cap is the smaller of the per-order limit and the quota. For example, a limit of 5
        // and a quota of 3 allow only quantities 1 to 3.
        val maximum = minOf(product.maxQuantityPerOrder, quota.maximum)
        commerceRequire(quantity in 1..maximum, "可购买数量有变化，请重新确认")
        // singleOrNull is null when no enabled SKU matches and also when more than one does.
        val selectedSku = product.skus.singleOrNull { it.enabled && it.skuId == skuId }
        // The total is multiplied as a Long, so it cannot wrap before it is compared with
        // Int.MAX_VALUE.
        commerceRequire(
            selectedSku != null && selectedSku.unitAmount.toLong() * quantity <= Int.MAX_VALUE,
            "请选择有效规格和数量",
        )
        commerceRequire(!product.policy.identityRequired || quantity == 1, "需填写身份证的商品每单只能购买1份")
        // Physical products need an address, which is sent normalized. Every other category must
        // have none.
        val shippingPayload = if (product.policy.category == BenefitCategory.PHYSICAL) {
            commerceRequire(shipping != null, "请选择收货地址")
            requireNotNull(shipping).normalized()
        } else {
            commerceRequire(shipping == null)
            null
        }
        return buildJsonObject {
            put("requestId", requestId)
            put("productId", product.id)
            put("benefitRevision", product.revision)
            put("purchaseRevision", requireNotNull(product.purchaseRevision))
            put("skuId", skuId)
            put("quantity", quantity)
            put("shipping", shippingPayload?.json() ?: JsonNull)
            put("fields", input.fields(product.policy))
            // A remark that is empty after commerceText is sent as JSON null.
            put("remark", commerceText(remark, 500, false).takeIf(String::isNotEmpty)?.let { JsonPrimitive(it) } ?: JsonNull)
            consent(product.policy, input)
        }
    }

    /**
     * Keeps the input, the address and the remark out of string output.
     */
    override fun toString(): String = "BenefitPurchase(redacted)"
}
