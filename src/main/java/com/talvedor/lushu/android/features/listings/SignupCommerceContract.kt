/*
 * Reads signup results and up to three priced fee options from JSON, checks the user's three
 * quantity strings against those options, totals the fee, and builds request payloads. The options
 * from activityFeeOptions carry indexes 0 to 2, and each one lines up with the same position in
 * the quantity list that activityFeeTotal, activityQuantityError and activityV2Payload take.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import java.math.BigDecimal
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Only an orderId of 1 to 64 ASCII digits counts as a confirmed submission; a missing or
 * non-numeric id throws instead of returning.
 */
fun signupApplyId(data: JsonElement?): String =
    JsonUtils.string(data, "orderId")
        ?.takeIf { it.matches(Regex("[0-9]{1,64}")) }
        ?: throw UserFacingMessageException("提交结果还没有确认，请用原资料重试，不要重复新建申请")

/**
 * Slot n reads fieldn and pricen and becomes index n-1. A price must be numeric, non-negative and
 * have at most two decimals after stripping trailing zeros, so "12.50" passes but "1.005" throws.
 */
fun activityFeeOptions(data: JsonElement?): List<ActivityFeeOption> =
    (1..3).mapNotNull { slot ->
        val label = JsonUtils.string(data, "field$slot")
        val rawAmount = JsonUtils.string(data, "price$slot")
        val amount = rawAmount?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        if (
            rawAmount != null &&
            (rawAmount.toBigDecimalOrNull() == null ||
                amount.signum() < 0 ||
                amount.stripTrailingZeros().scale() > 2)
        ) {
            throw UserFacingMessageException("活动费用暂时无法确认，请联系工作人员")
        }
        // An unlabelled slot is dropped only when its price is absent or zero; a positive price
        // without a label throws.
        if (label == null) {
            if (amount.signum() > 0) {
                throw UserFacingMessageException("活动收费项暂时不完整，请联系工作人员")
            }
            return@mapNotNull null
        }
        ActivityFeeOption(slot - 1, label, amount)
    }

fun activityFeeTotal(
    options: List<ActivityFeeOption>,
    values: List<String>,
): BigDecimal? {
    // Returns null rather than a total when the input can't be matched slot by slot.
    if (values.size != 3 || options.map { it.index }.distinct().size != options.size) return null
    if (options.any { it.index !in 0..2 }) return null
    // Blank quantities count as zero only for slots without a configured fee option.
    val counts = values.mapIndexed { index, raw ->
        when {
            raw.isBlank() && options.none { it.index == index } -> 0
            else -> raw.toIntOrNull()?.takeIf { it >= 0 } ?: return null
        }
    }
    // A positive count for a slot with no option makes the total null.
    if (counts.withIndex().any { (index, count) -> count > 0 && options.none { it.index == index } }) return null
    // For example, options 10.00 at index 0 and 5.5 at index 2 with values "2", "", "1" give 20.00
    // + 5.5 = 25.50.
    return options.fold(BigDecimal.ZERO) { total, option ->
        total + option.amount * BigDecimal(counts[option.index])
    }
}

/**
 * Returns the first failing check's message, or null when the quantities are acceptable.
 */
fun activityQuantityError(
    options: List<ActivityFeeOption>,
    values: List<String>,
): String? {
    if (values.size != 3) return "请填写有效的非负整数数量"
    if (values.withIndex().any { (index, raw) ->
            (raw.isNotBlank() || options.any { it.index == index }) &&
                raw.toIntOrNull()?.takeIf { it >= 0 } == null
        }
    ) return "请填写有效的非负整数数量"
    if (values.withIndex().any { (index, raw) ->
            val value = raw.toIntOrNull() ?: 0
            value > 0 && options.none { it.index == index }
        }
    ) return "请选择活动已配置的收费项"
    // If any option is paid, at least one paid option needs a positive quantity.
    if (options.any { it.amount.signum() > 0 } &&
        options.none { option ->
            option.amount.signum() > 0 && (values[option.index].toIntOrNull() ?: 0) > 0
        }
    ) return "请至少选择一项意向报名费的数量"
    return null
}

/**
 * Drops title and field2, then adds num1 to num3, with unparsable quantities sent as 0. quantities
 * needs at least three entries or indexing throws.
 */
fun activityV2Payload(input: ActivitySignupInput, quantities: List<String>): JsonObject =
    ActivitySignupContract.payload(input).toMutableMap().apply {
        remove("title")
        remove("field2")
        repeat(3) { index ->
            put("num${index + 1}", JsonPrimitive(quantities[index].toIntOrNull() ?: 0))
        }
    }.let(::JsonObject)

fun benefitV2Payload(input: BenefitSignupInput): JsonObject = buildJsonObject {
    put("partnersId", JsonPrimitive(input.benefitId))
    put("name", JsonPrimitive(input.name.trim()))
    put("phone", JsonPrimitive(input.phone.trim()))
    put("address", JsonPrimitive(input.address.trim()))
    put("remark", JsonPrimitive(input.remark.trim()))
    put("num", JsonPrimitive(input.quantity))
}
