/*
 * Reads a JSON signup configuration into a SignupConfiguration, checks a ConfiguredSignupDraft
 * against it, and builds the JSON body that submits the draft. parse comes first; its modes and
 * quantity items decide which draft fields defaults, errors and payload read, so a HIDDEN field is
 * skipped by both validation and payload. Bad configuration fails with IllegalStateException from
 * malformed, parseMode or parseInteger, or IllegalArgumentException from require. payload calls
 * toInt on non-blank quantity text, so it relies on errors having come back empty first.
 */
package com.talvedor.lushu.android.features.listings

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ConfiguredSignupContract {
    fun parse(element: JsonElement?): SignupConfiguration {
        fun malformed(): Nothing = throw IllegalStateException("报名信息加载失败")

        // A null or non-object element fails at once.
        val obj = element as? JsonObject ?: malformed()
        val enabled = (obj["enabled"] as? JsonPrimitive)?.booleanOrNull ?: malformed()
        // A disabled form returns a fixed LEGACY shape and reads only revision, defaulting it to
        // empty, so fields and quantityItems may be absent.
        if (!enabled) {
            return SignupConfiguration(
                enabled = false,
                state = "LEGACY",
                revision = parseStr(obj, "revision") ?: "",
                version = "",
                quantities = emptyList(),
                plate = SignupFieldMode.HIDDEN,
                vehicle = SignupFieldMode.HIDDEN,
                identity = SignupFieldMode.HIDDEN,
                emergency = false,
                purpose = null,
                consentVersion = null
            )
        }
        val fields = obj["fields"] as? JsonObject ?: malformed()
        // Each item must be an object with key, label and a boolean required; unit and unitPrice
        // may be missing.
        val quantities = (obj["quantityItems"] as? JsonArray ?: malformed()).map { item ->
            val q = item as? JsonObject ?: malformed()
            SignupQuantity(
                key = parseText(q, "key") ?: malformed(),
                label = parseText(q, "label") ?: malformed(),
                unit = parseText(q, "unit"),
                default = parseInteger(q, "defaultValue", nullable = true),
                min = requireNotNull(parseInteger(q, "min")),
                max = requireNotNull(parseInteger(q, "max")),
                required = (q["required"] as? JsonPrimitive)?.booleanOrNull ?: malformed(),
                price = parseText(q, "unitPrice")?.let { raw ->
                    raw.toBigDecimalOrNull()
                        ?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 2 }
                        ?: malformed()
                }
            )
        }
        // At most three items, with no repeated key.
        require(quantities.size <= 3 && quantities.map { it.key }.distinct().size == quantities.size)
        quantities.forEach { item ->
            require(item.key in setOf("num1", "num2", "num3") && item.min >= 0 && item.max >= item.min)
            item.default?.let { require(it in item.min..item.max) }
        }
        val version = parseStr(obj, "formVersion") ?: malformed()
        // formVersion must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        require(Regex("[0-9a-f]{64}").matches(version))
        return SignupConfiguration(
            enabled = true,
            state = parseStr(obj, "signupState") ?: malformed(),
            revision = parseStr(obj, "revision") ?: malformed(),
            version = version,
            quantities = quantities,
            plate = parseMode(fields, "plate"),
            vehicle = parseMode(fields, "vehicleType"),
            identity = parseMode(fields, "idCardNo"),
            emergency = (fields["emergencyContactEnabled"] as? JsonPrimitive)?.booleanOrNull ?: false,
            purpose = parseStr(obj, "identityPurpose"),
            consentVersion = parseStr(obj, "identityConsentVersion")
        )
    }

    /**
     * Gives null for a missing key, a JSON null or an array/object value; a number yields its
     * text.
     */
    private fun parseStr(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * A JSON null has content "null", so it fails in valueOf like any unknown mode name.
     */
    private fun parseMode(obj: JsonObject, key: String): SignupFieldMode =
        (obj[key] as? JsonPrimitive)?.content?.let(SignupFieldMode::valueOf)
            ?: throw IllegalStateException("报名信息加载失败")

    private fun parseText(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Only JSON numbers that fit an Int pass: the string "5", 5.5 and values beyond Int range all
     * throw.
     */
    private fun parseInteger(obj: JsonObject, key: String, nullable: Boolean = false): Int? {
        val element = obj[key]
        if (nullable && (element == null || element == JsonNull)) {
            return null
        }
        val primitive = element as? JsonPrimitive ?: throw IllegalStateException("报名信息加载失败")
        if (primitive.isString) {
            throw IllegalStateException("报名信息加载失败")
        }
        return primitive.intOrNull ?: throw IllegalStateException("报名信息加载失败")
    }

    /**
     * Seeds each quantity's input text, using an empty string when there is no default.
     */
    fun defaults(configuration: SignupConfiguration): Map<String, String> =
        configuration.quantities.associate { it.key to (it.default?.toString() ?: "") }

    /**
     * Every check runs and a later put for the same key replaces the earlier message; a phone must
     * be 1 followed by ten digits.
     */
    fun errors(configuration: SignupConfiguration, draft: ConfiguredSignupDraft): Map<String, String> = buildMap {
        if (draft.name.isBlank()) put("name", "请输入报名人姓名")
        if (!Regex("1[0-9]{10}").matches(draft.phone)) put("phone", "请输入正确的11位手机号")
        configuration.quantities.forEach { quantity ->
            val raw = draft.quantities[quantity.key].orEmpty()
            if (raw.isBlank()) {
                if (quantity.required) put(quantity.key, "请填写" + quantity.label)
                return@forEach
            }
            val value = raw.toIntOrNull()
            // With min 0 and max 3, both "4" and "2.5" get the range message.
            if (value == null || value !in quantity.min..quantity.max) {
                put(quantity.key, "请填写" + quantity.min + "至" + quantity.max + "的整数")
            }
        }
        // Once any item has a positive price, at least one such item needs an entered value above
        // zero; free items and unparseable text count as zero.
        if (configuration.quantities.any { it.price != null && it.price.signum() > 0 }) {
            val hasEnteredPricedItem = configuration.quantities.any { quantity ->
                quantity.price != null &&
                    quantity.price.signum() > 0 &&
                    (draft.quantities[quantity.key]?.toIntOrNull() ?: 0) > 0
            }
            if (!hasEnteredPricedItem) put("quantities", "请至少填写一项收费数量")
        }
        // A required blank plate gets its own message; otherwise activityPlateError decides, and a
        // null result adds nothing.
        if (configuration.plate != SignupFieldMode.HIDDEN) {
            when {
                configuration.plate == SignupFieldMode.REQUIRED && draft.plate.isBlank() ->
                    put("plate", "请输入车牌号")
                else -> activityPlateError(draft.plate)?.let { put("plate", it) }
            }
        }
        if (configuration.vehicle != SignupFieldMode.HIDDEN &&
            configuration.vehicle == SignupFieldMode.REQUIRED &&
            draft.vehicle.isBlank()
        ) {
            put("vehicleType", "请输入车型")
        }
        // Counts code points, so a surrogate-pair character counts once; a blank but over-long
        // entry ends with this message.
        if (configuration.vehicle != SignupFieldMode.HIDDEN &&
            draft.vehicle.codePointCount(0, draft.vehicle.length) > 60
        ) {
            put("vehicleType", "车型最多60字")
        }
        // The emergency contact is optional but all-or-nothing: filling either part requires a
        // name and a valid phone.
        if (configuration.emergency && (draft.emergencyName.isNotBlank() || draft.emergencyPhone.isNotBlank())) {
            val valid = draft.emergencyName.isNotBlank() &&
                Regex("1[0-9]{10}").matches(draft.emergencyPhone)
            if (!valid) put("emergency", "请同时填写紧急联系人姓名和正确手机号")
        }
        // Identity is checked when required or entered, and any entered number needs ticked
        // consent plus a configured purpose and consent version.
        if (configuration.identity != SignupFieldMode.HIDDEN) {
            if (configuration.identity == SignupFieldMode.REQUIRED || draft.identity.isNotBlank()) {
                if (!validIdentity(draft.identity)) put("identity", "请输入正确的身份证号")
            }
            if (draft.identity.isNotBlank()) {
                if (!draft.consent) {
                    put("consent", "请阅读用途并主动同意")
                } else if (configuration.purpose.isNullOrBlank() || configuration.consentVersion.isNullOrBlank()) {
                    put("consent", "请阅读用途并主动同意")
                }
            }
        }
    }

    /**
     * Accepts 18 characters, 17 digits then a digit or uppercase X.
     */
    private fun validIdentity(value: String): Boolean {
        if (!Regex("[0-9]{17}[0-9X]").matches(value)) return false
        // Characters 6 to 13 must form a real yyyyMMdd date; the strict ISO parser rejects an
        // impossible day such as the 30th of February.
        val birthday = value.substring(6, 14)
        try {
            LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE)
        } catch (_: Exception) {
            return false
        }
        // Weighted sum of the first 17 digits, mod 11, selects the expected check character
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val checks = "10X98765432"
        // Subtracting '0' turns each character into its digit value, and sum % 11 stays within 0
        // to 10, indexing one of the 11 table characters.
        val sum = weights.indices.sumOf { weights[it] * (value[it] - '0') }
        return checks[sum % 11] == value.last()
    }

    /**
     * Produces the submission body from the draft and the configuration that validated it.
     */
    fun payload(
        configuration: SignupConfiguration,
        draft: ConfiguredSignupDraft,
        activity: Long,
        request: String
    ): JsonObject = buildJsonObject {
        put("requestId", request)
        put("selfDrivingId", activity)
        put("signupFormVersion", configuration.version)
        put("name", draft.name.trim())
        put("phone", draft.phone.trim())
        put("remark", draft.remark.trim())
        // Blank quantities are sent as JSON null; others go through toInt, which throws on text
        // errors would have flagged.
        configuration.quantities.forEach { quantity ->
            put(quantity.key, draft.quantities[quantity.key]?.takeIf { it.isNotBlank() }?.toInt())
        }
        if (configuration.plate != SignupFieldMode.HIDDEN && draft.plate.isNotBlank()) {
            // Plates are trimmed and uppercased before sending.
            put("plate", draft.plate.trim().uppercase())
        }
        if (configuration.vehicle != SignupFieldMode.HIDDEN && draft.vehicle.isNotBlank()) {
            put("vehicleType", draft.vehicle.trim())
        }
        if (configuration.emergency && draft.emergencyName.isNotBlank()) {
            putJsonObject("emergencyContact") {
                put("name", draft.emergencyName.trim())
                put("phone", draft.emergencyPhone)
            }
        }
        // The consent flag and version travel only with an entered identity number; a null
        // consentVersion is written as JSON null.
        if (configuration.identity != SignupFieldMode.HIDDEN && draft.identity.isNotBlank()) {
            put("idCardNo", draft.identity)
            put("idCardConsentAccepted", draft.consent)
            put("idCardConsentVersion", configuration.consentVersion)
        }
    }
}
