/*
 * Validates a benefit signup form, turns it into the JSON request body and reads the order id from
 * the response. Callers should run validationMessage before payload, because payload's Int
 * conversion relies on the id range check.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BenefitSignupContract {
    /**
     * Rules run in order, and only the first failing rule's message is returned; null means every
     * rule passed.
     */
    fun validationMessage(input: BenefitSignupInput): String? =
        when {
            // Capping the id at Int.MAX_VALUE keeps the toInt call in payload from overflowing.
            input.benefitId !in 1..Int.MAX_VALUE.toLong() -> "福利信息有误，请返回详情页重试"
            input.benefitTitle.isBlank() -> "福利信息有误，请返回详情页重试"
            input.name.isBlank() -> "请输入联系人姓名"
            // Surrounding spaces are ignored, but the rest must be exactly eleven digits starting
            // with 1.
            input.phone.trim().matches(Regex("^1\\d{10}$")).not() -> "请输入正确的 11 位手机号"
            input.address.isBlank() -> "请输入收货或联系地址"
            input.quantity !in 1..99 -> "申请数量应为 1 至 99"
            else -> null
        }

    fun payload(input: BenefitSignupInput): JsonObject =
        buildJsonObject {
            put("partnersId", input.benefitId.toInt())
            put("title", input.benefitTitle.trim())
            put("name", input.name.trim())
            put("phone", input.phone.trim())
            put("remark", input.remark.trim())
            put("address", input.address.trim())
            put("num", input.quantity)
        }

    /**
     * A blank id is turned into null, so callers get either null or a non-blank id.
     */
    fun orderId(data: JsonElement?): String? =
        JsonUtils.string(data, "orderId", "order_id").takeIf { !it.isNullOrBlank() }
}
