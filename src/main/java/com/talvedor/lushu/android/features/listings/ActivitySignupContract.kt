/*
 * Checks a signup form and turns it into a JSON request body. Call validationMessage first,
 * because payload does no validation of its own.
 */
package com.talvedor.lushu.android.features.listings

import com.talvedor.lushu.android.core.input.LicensePlateInputPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ActivitySignupContract {
    /**
     * Returns the message for the first failing rule in field order, or null when every rule
     * passes.
     */
    fun validationMessage(input: ActivitySignupInput): String? {
        if (input.name.isBlank()) return "请输入报名人姓名"
        // The trimmed phone must be 1 followed by ten digits, as in 13800138000.
        if (!input.phone.trim().matches(Regex("^1\\d{10}$"))) return "请输入正确的 11 位手机号"
        activityPlateError(input.plate)?.let { return it }
        // Counts code points, so a character outside the BMP counts as one.
        if (input.vehicleType.codePointCount(0, input.vehicleType.length) > 60) return "车型最多60字"
        if (input.peopleCount !in 1..30) return "报名人数应为 1 至 30 人"
        return null
    }

    fun payload(input: ActivitySignupInput): JsonObject {
        return buildJsonObject {
            put("selfDrivingId", input.activityId)
            put("title", input.activityTitle.trim())
            put("name", input.name.trim())
            put("phone", input.phone.trim())
            put("field2", input.remark.trim())
            put("num1", input.peopleCount)
            put("num2", 0)
            put("remark", input.remark.trim())
            // Plate and vehicle type are left out entirely when blank after normalizing or
            // trimming.
            LicensePlateInputPolicy.normalize(input.plate).takeIf { it.isNotBlank() }?.let { put("plate", it) }
            input.vehicleType.trim().takeIf { it.isNotBlank() }?.let { put("vehicleType", it) }
        }
    }
}
