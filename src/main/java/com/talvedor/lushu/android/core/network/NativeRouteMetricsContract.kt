/*
 * Typed field readers for the route-metrics payload. The required helpers throw
 * IllegalArgumentException for an absent key or an unreadable value, which the metrics mapper
 * reports as a non-retryable failure; the optional helpers return null instead.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal fun JsonElement?.metricsObject(): JsonObject = (this as? JsonObject)
    ?: throw IllegalArgumentException("线路指标合同要求 object data")

internal fun JsonObject.requiredMetricsString(name: String): String = optionalString(name)
    ?: throw IllegalArgumentException("线路指标合同缺少 $name")

internal fun JsonObject.requiredMetricsInt(name: String): Int = optionalInt(name)
    ?: throw IllegalArgumentException("线路指标合同缺少 $name")

internal fun JsonObject.requiredMetricsBoolean(name: String): Boolean = this[name]
    ?.jsonPrimitive
    ?.booleanOrNull
    ?: throw IllegalArgumentException("线路指标合同缺少 $name")

/**
 * contentOrNull yields null for JSON null, so a null value reads the same as an absent key, while
 * numbers and booleans come back as their text.
 */
internal fun JsonObject.optionalString(name: String): String? = this[name]
    ?.jsonPrimitive
    ?.contentOrNull

/**
 * A value with a fraction or outside Int range gives null and so counts as missing.
 */
internal fun JsonObject.optionalInt(name: String): Int? = this[name]
    ?.jsonPrimitive
    ?.intOrNull

internal fun JsonObject.optionalLong(name: String): Long? = this[name]
    ?.jsonPrimitive
    ?.longOrNull
