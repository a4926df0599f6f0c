/*
 * Turns one JSON order element into an AppPayOrderItem, or returns null when outOrderNo is absent
 * so the caller can drop that entry. Missing text fields default to empty strings, canClose
 * defaults to false, and the amount goes through amountFen.
 */
package com.talvedor.lushu.android.features.profile

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object AppPayOrderMapper {
    fun item(element: JsonElement): AppPayOrderItem? {
        // Only outOrderNo is required, because it is the key appPayStateAfterPage uses to
        // de-duplicate pages and the order number the cancel check inspects.
        val outOrderNo = JsonUtils.string(element, "outOrderNo") ?: return null
        return AppPayOrderItem(
            outOrderNo = outOrderNo,
            appProfile = JsonUtils.string(element, "appProfile") ?: "",
            productType = JsonUtils.string(element, "productType") ?: "",
            productId = JsonUtils.string(element, "productId")?.toIntOrNull(),
            productIdText = JsonUtils.string(element, "productId"),
            description = JsonUtils.string(element, "description") ?: "",
            totalAmountFen = amountFen(element),
            status = JsonUtils.string(element, "status") ?: "",
            createdAt = AccountListMapper.compactDateTime(JsonUtils.string(element, "createdAt")) ?: "",
            canClose = JsonUtils.strictBool(element, "canClose") ?: false,
        )
    }

    // `totalAmountFen` 只接受非负整数 number；字符串或非法值返回 null，由 `formatFenAsYuan` 显示为 `—`。
    fun amountFen(element: JsonElement): Long? =
        ((element as? JsonObject)?.get("totalAmountFen") as? JsonPrimitive)?.takeIf { !it.isString }?.content
            ?.toLongOrNull()
            ?.takeIf { it >= 0 }
}
