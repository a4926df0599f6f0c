/*
 * Formats money and times for benefit screens and builds the JSON body for a free benefit claim.
 * benefitClaimPayload writes the request id, revision and policy-driven fields, then hands the
 * same builder to consent so the identity consent keys are added in the same object.
 */
package com.talvedor.lushu.android.features.benefits

import com.talvedor.lushu.android.features.commerce.commerceAmount
import com.talvedor.lushu.android.features.commerce.commerceRequire
import com.talvedor.lushu.android.features.commerce.commerceRequestIdValid

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Whole amounts drop the decimals: 1200 fen becomes "¥12", while 1250 fen fails the modulo test
 * and goes to commerceAmount.
 */
fun benefitAmount(fen: Long): String = if (fen % 100 == 0L) "¥${fen / 100}" else commerceAmount(fen)

/**
 * A null value or a string that Instant.parse rejects both give the same placeholder; a valid
 * instant is shown in the device's default zone.
 */
fun benefitLocalTime(value: String?): String = if (value == null) "时间待确认" else try {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
} catch (_: DateTimeException) {
    "时间待确认"
}

fun benefitClaimPayload(product: BenefitProduct, input: BenefitInput, requestId: String): JsonObject {
    // Rejects paid or existing-flow policies and malformed request ids before any JSON is built.
    commerceRequire(!product.policy.paid && !product.policy.existingFlow && commerceRequestIdValid(requestId))
    return buildJsonObject {
        put("requestId", requestId)
        put("revision", product.revision)
        put("fields", input.fields(product.policy))
        consent(product.policy, input)
    }
}

internal fun JsonObjectBuilder.consent(policy: BenefitPolicy, input: BenefitInput) {
    if (policy.identityRequired) {
        commerceRequire(input.identityConsent, "请阅读并同意资料用途说明")
        put("identityConsentAccepted", true)
        put("identityConsentVersion", "benefit-identity-v1")
    } else {
        put("identityConsentAccepted", JsonNull)
        put("identityConsentVersion", JsonNull)
    }
}
