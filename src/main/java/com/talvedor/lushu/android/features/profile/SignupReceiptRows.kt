/*
 * Turns a loosely typed signup receipt JSON object into ordered label/value rows for display.
 * Malformed pieces are dropped rather than failing: a non-object root yields an empty list, and
 * text fields go through trimmedText, which rejects non-primitives, JSON null and blank strings.
 * Row order is fixed: up to three quantity items, then emergency contact, then identity fields.
 */
package com.talvedor.lushu.android.features.profile

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

fun signupReceiptRows(value: JsonElement?): List<Pair<String, String>> {
    val root = value as? JsonObject ?: return emptyList()
    val rows = mutableListOf<Pair<String, String>>()

    (root["quantityItems"] as? JsonArray)
        ?.take(3)
        ?.forEach { itemValue ->
            val item = itemValue as? JsonObject ?: return@forEach
            val label = item.trimmedText("label")
                ?: return@forEach
            val rawQuantity = item["quantity"]
            // Quantity must be a non-string, non-negative integer primitive: 2 passes, while "2"
            // and -1 become null.
            val quantity = rawQuantity
                ?.let { it as? JsonPrimitive }
                ?.takeIf { !it.isString }
                ?.intOrNull
                ?.takeIf { it >= 0 }
            // A missing or null quantity is shown as unfilled; an invalid one is skipped.
            if (quantity != null || rawQuantity == null || rawQuantity == JsonNull) {
                // Example: quantity 2 with unit "kg" gives "2kg"; a missing unit appends nothing.
                rows += label to (quantity?.let { "${it}${item.trimmedText("unit").orEmpty()}" } ?: "未填写")
            }
        }

    root["emergencyContact"]?.let { section ->
        section.jsonObjectOrNull()?.let { emergency ->
            emergency.trimmedText("name")?.let { rows += "紧急联系人" to it }
            emergency.maskedValue("maskedPhone")?.let { rows += "紧急联系电话" to it }
        }
    }
    root.maskedValue("maskedIdCard")?.let { rows += "身份证号" to it }
    root.trimmedText("identityPurpose")?.let { rows += "证件用途" to it }
    root.trimmedText("identityConsentAt")?.let { rows += "同意提供时间" to it }

    return rows.toList()
}

private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

private fun JsonObject.trimmedText(key: String): String? =
    (this[key] as? JsonPrimitive)
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * Accepted only when it contains '*' and has at most 40 characters, so a value without '*' is
 * dropped.
 */
private fun JsonObject.maskedValue(key: String): String? =
    trimmedText(key)?.takeIf { it.contains('*') && it.length <= 40 }
