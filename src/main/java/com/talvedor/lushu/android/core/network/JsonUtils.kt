/*
 * Lenient readers over loosely shaped JSON objects. Most getters take several candidate keys and
 * return the value of the first key that gives a usable string. int, double and bool parse that
 * string, so quoted and unquoted numbers and flags are both accepted. array unwraps common
 * envelope objects to reach a list.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object JsonUtils {
    fun string(element: JsonElement?, vararg keys: String): String? {
        val obj = element as? JsonObject ?: return null
        for (key in keys) {
            // A missing key or a nested object or array moves on to the next key.
            val raw = (obj[key] as? JsonPrimitive)?.content ?: continue
            // Unicode line and paragraph separators become plain newlines before trimming.
            val value = raw.replace('\u2028', '\n').replace('\u2029', '\n').trim()
            // A JSON null reads as content "null", so it is skipped like a blank value. With a = "
            // " and b = "x", string(o, "a", "b") returns "x".
            if (value.isNotEmpty() && value != "null") return value
        }
        return null
    }

    /**
     * Truncates toward zero, so "3.9" gives 3. A non-numeric value at the first usable key gives
     * null and later keys are not tried.
     */
    fun int(element: JsonElement?, vararg keys: String): Int? = string(element, *keys)?.toDoubleOrNull()?.toInt()

    fun double(element: JsonElement?, vararg keys: String): Double? = string(element, *keys)?.toDoubleOrNull()

    /**
     * Compared after lowercasing, so "YES" gives true; any other text, such as "2", gives null.
     */
    fun bool(element: JsonElement?, vararg keys: String): Boolean? =
        when (string(element, *keys)?.lowercase()) {
            "1", "true", "y", "yes" -> true
            "0", "false", "n", "no" -> false
            else -> null
        }

    /**
     * Accepts only unquoted JSON booleans; a quoted scalar such as `"true"` yields null.
     */
    fun strictBool(element: JsonElement?, key: String): Boolean? {
        val obj = element as? JsonObject ?: return null
        val primitive = obj[key] as? JsonPrimitive ?: return null
        // A JSON string is rejected here even when its text is "true".
        if (primitive.isString) return null
        return primitive.booleanOrNull
    }

    fun obj(element: JsonElement?, vararg keys: String): JsonObject? =
        (element as? JsonObject)?.let { source ->
            for (key in keys) {
                // A non-object under a key is skipped and the next key is tried.
                source[key].let { it as? JsonObject }?.let { return it }
            }
            null
        }

    fun array(element: JsonElement?): List<JsonElement> =
        when (element) {
            is JsonArray -> element
            is JsonObject -> {
                // Keys that hold an array directly are tried first, in this order, before any
                // nested wrapper.
                for (key in listOf("list", "records", "rows", "items", "data")) {
                    (element[key] as? JsonArray)?.let { return it }
                }
                for (key in listOf("result", "page", "payload")) {
                    // Recurses one wrapper at a time, so {"result":{"rows":[1]}} gives [1]. An
                    // empty result falls through to the next key.
                    array(element[key]).takeIf { it.isNotEmpty() }?.let { return it }
                }
                emptyList()
            }

            else -> emptyList()
        }

    fun objectOf(element: JsonElement?): JsonObject? = element as? JsonObject
}
