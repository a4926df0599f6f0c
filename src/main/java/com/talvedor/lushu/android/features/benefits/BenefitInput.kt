/*
 * Holds the user's entered benefit fields and identity consent, checks them against a policy, and
 * turns them into a JSON object keyed by field name.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commercePhone
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.commerceText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class BenefitInput(
    val values: Map<BenefitField, String> = emptyMap(),
    val identityConsent: Boolean = false,
) {
    /**
     * Physical benefits ask for nothing, so the map is empty. Each required value is trimmed
     * before it is checked. An ID number needs 17 digits followed by a digit or X/x, so a
     * 17-character value fails.
     */
    fun errors(policy: BenefitPolicy): Map<BenefitField, String> = buildMap {
        if (policy.category == BenefitCategory.PHYSICAL) return@buildMap
        policy.requiredFields.forEach { field ->
            val v = this@BenefitInput.values[field].orEmpty().trim()
            when (field) {
                BenefitField.NAME -> if (runCatching { commerceText(v, 64) }.isFailure) put(field, "请填写姓名，最多64个字")
                BenefitField.PHONE -> if (runCatching { commercePhone(v) }.isFailure) put(field, "请填写有效的联系电话")
                BenefitField.ID_CARD -> if (!Regex("[0-9]{17}[0-9Xx]").matches(v)) put(field, "请填写18位身份证号码")
            }
        }
    }

    /**
     * Field errors are checked before consent, so the consent message appears only once every
     * field passes. Values are trimmed here just as they are in errors.
     */
    fun fields(policy: BenefitPolicy): JsonObject {
        commerceRequire(errors(policy).isEmpty(), "请检查所需资料")
        if (policy.identityRequired) commerceRequire(identityConsent, "请阅读并同意资料用途说明")
        return buildJsonObject {
            if (policy.category != BenefitCategory.PHYSICAL) policy.requiredFields.forEach {
                put(it.name, values[it].orEmpty().trim())
            }
        }
    }

    /**
     * Replaces the data-class toString so that printing the input never shows the entered values.
     */
    override fun toString(): String = "BenefitInput(redacted)"
}
