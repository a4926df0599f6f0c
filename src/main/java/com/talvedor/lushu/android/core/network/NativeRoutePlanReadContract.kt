/*
 * Shared JSON readers and failure handling for native route and plan reads. Success is decided
 * purely by code 0. The required readers throw IllegalArgumentException on missing or mistyped
 * keys, which callers either catch or let propagate. expiryContract passes the access flags into
 * NativeExpiryContract.parse.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

private fun <T> BackendResponse.toReadResult(parse: (JsonObject) -> T): NativeReadResult<T> {
    nativeReadFailure()?.let { return NativeReadResult.Failure(it) }
    return NativeReadResult.Success(parse(data.requiredObject()))
}

/**
 * Any non-zero code is a failure. retryable and requestId come from data only when it is an
 * object, so otherwise both are null.
 */
internal fun BackendResponse.nativeReadFailure(): NativeReadFailure? = if (code == 0) {
    null
} else NativeReadFailure(code, displayMessage, (data as? JsonObject)?.boolean("retryable"), (data as? JsonObject)?.string("requestId"))

internal fun JsonElement?.requiredObject(): JsonObject = (this as? JsonObject)
    ?: throw IllegalArgumentException("Frozen native read contract requires an object data payload")

/**
 * A missing key and a non-object value both throw, because null falls through to the same cast.
 */
internal fun JsonObject.requiredObject(name: String): JsonObject = this[name].requiredObject()

internal fun JsonObject.optionalObject(name: String): JsonObject? = this[name] as? JsonObject

internal fun JsonObject.requiredString(name: String): String = string(name)
    ?: throw IllegalArgumentException("Frozen native read contract is missing $name")

internal fun JsonObject.requiredInt(name: String): Int = int(name)
    ?: throw IllegalArgumentException("Frozen native read contract is missing $name")

internal fun JsonObject.requiredBoolean(name: String): Boolean = boolean(name)
    ?: throw IllegalArgumentException("Frozen native read contract is missing $name")

internal fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

internal fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

internal fun JsonObject.double(name: String): Double? = this[name]?.jsonPrimitive?.doubleOrNull

private fun JsonObject.boolean(name: String): Boolean? = this[name]?.jsonPrimitive?.booleanOrNull

/**
 * entitled and accessState are required before parse runs, so an access object lacking either
 * throws regardless of what parse returns.
 */
internal fun JsonObject.expiryContract(): NativeExpiryContract? = NativeExpiryContract.parse(
    this,
    requiredBoolean("entitled"),
    requiredString("accessState"),
    string("entitlementType"),
)

/**
 * With requestId "r1" and retryable true, the text is the message, then r1 inside the full-width
 * request-number parentheses, then the retry note. A null or false retryable appends no note.
 */
fun NativeReadFailure.displayForNativeRead(): String = buildString {
    append(message)
    requestId?.let { append("（请求号：").append(it).append('）') }
    if (retryable == true) append("，可重试")
}
