/*
 * Validation and formatting helpers for commerce data, where every check goes through
 * commerceRequire, which throws UserFacingMessageException with the given message when its
 * condition is false, so callers get an exception rather than a boolean. The text helpers trim
 * first and return the trimmed value, and commercePhone builds on commerceText. commerceData
 * unwraps a BackendResponse, turning any nonzero code into a CommerceFailure.
 */
package com.talvedor.lushu.android.features.commerce

import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.UserFacingMessageException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

fun commerceRequire(
    value: Boolean,
    message: String = "\u798F\u5229\u4FE1\u606F\u6682\u65F6\u65E0\u6CD5\u786E\u8BA4\uFF0C\u8BF7\u5237\u65B0\u91CD\u8BD5",
) {
    if (!value) throw UserFacingMessageException(message)
}

/**
 * matches needs the whole string to fit: "CW" plus exactly 20 lowercase hex digits.
 */
fun isCommerceOrderId(value: String) = value.matches(Regex("CW[0-9a-f]{20}"))

/**
 * Allows 1 to 19 digits with no leading zero; toLongOrNull still rejects 19-digit values above
 * Long.MAX_VALUE, such as 9999999999999999999.
 */
fun isCommerceRevision(value: String) =
    value.matches(Regex("[1-9][0-9]{0,18}")) && value.toLongOrNull() != null

/**
 * A UUID from the default generator in CommerceOperations is 36 characters and passes.
 */
fun commerceRequestIdValid(value: String) = value.matches(Regex("[A-Za-z0-9._:-]{1,64}"))

fun commerceText(
    value: String,
    max: Int,
    required: Boolean = true,
): String {
    val trimmed = value.trim()
    val details = "\u8BF7\u68C0\u67E5\u5FC5\u586B\u8D44\u6599\u548C\u6587\u5B57\u957F\u5EA6"
    commerceRequire(
        (!required || trimmed.isNotEmpty()) &&
            trimmed.codePointCount(0, trimmed.length) <= max &&
            trimmed.all { !it.isISOControl() },
        details,
    )
    return trimmed
}

fun commercePhone(value: String): String {
    val trimmed = commerceText(value, 32)
    val details = "\u8BF7\u586B\u5199\u6709\u6548\u7684\u8054\u7CFB\u7535\u8BDD"
    commerceRequire(
        trimmed.matches(Regex("[0-9+() -]+")) && trimmed.count { it in '0'..'9' } in 7..20,
        details,
    )
    return trimmed
}

fun commerceAmount(fen: Long): String {
    commerceRequire(fen >= 0)
    // Splits integer fen into whole units and two cents digits: 1205 gives ¥12.05, and 7 gives
    // ¥0.07.
    return "\u00A5${fen / 100}.${(fen % 100).toString().padStart(2, '0')}"
}

fun isCommerceSkuId(value: String) =
    value.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))

fun requireCommerceSku(sku: CommerceSku) {
    // Also requires a non-empty name of at most 100 code points.
    commerceRequire(isCommerceSkuId(sku.skuId) && sku.unitAmount > 0 && isCommerceRevision(sku.revision))
    commerceText(sku.name, 100)
}

fun BackendResponse.commerceData(): JsonElement {
    // Missing data becomes JsonNull, so a successful response always yields an element.
    if (code != 0) {
        throw CommerceFailure(code)
    }
    return data ?: JsonNull
}

/** Non-blank province, city and district, without repeats, joined by spaces. */
fun CommerceAddress.regionLabel(): String =
    listOf(province, city, district).filter { it.isNotBlank() }.distinct().joinToString(" ")
