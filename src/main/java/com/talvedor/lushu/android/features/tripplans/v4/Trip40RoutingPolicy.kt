/*
 * Parses a routing policy from a JSON object and throws IllegalArgumentException for any missing,
 * mistyped or out-of-range field, so the data class only holds the four checked values.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

data class Trip40RoutingPolicy(
    val enabled: Boolean,
    val remaining: Int,
    val batchLimit: Int,
    val cooldownSeconds: Int,
) {
    companion object {
        fun parse(o: JsonObject): Trip40RoutingPolicy {
            // Accepts a number, or a string holding an unsigned integer of at most three digits
            val remainingPrimitive = o["userRemainingDailyCalls"] as? JsonPrimitive
            // The string must match in full, so "007" fails here, while "999" passes and is then
            // rejected by the 0..500 range check.
            require(
                remainingPrimitive != null &&
                    (!remainingPrimitive.isString || Regex("0|[1-9][0-9]{0,2}").matches(remainingPrimitive.content))
            )
            val r = remainingPrimitive.intOrNull ?: throw IllegalArgumentException("Required value was null.")
            val enabledPrimitive = o["enabled"] as? JsonPrimitive
            // Only a bare JSON boolean gets through: the string "true" fails here, and a number
            // passes this check but gives null below.
            require(enabledPrimitive != null && !enabledPrimitive.isString)
            val b = enabledPrimitive.booleanOrNull ?: throw IllegalArgumentException("Required value was null.")
            fun integer(o: JsonObject, key: String): Int {
                val primitive = o[key] as? JsonPrimitive
                require(primitive != null && !primitive.isString)
                return primitive.intOrNull ?: throw IllegalArgumentException("Required value was null.")
            }
            val batchLimit = integer(o, "batchDayLimit")
            val cooldown = integer(o, "forceCooldownSeconds")
            // Ranges are checked after the object is built, so a remaining of 700 or a cooldown of
            // 30 fails with the same exception type as a type error.
            return Trip40RoutingPolicy(b, r, batchLimit, cooldown).also {
                require(it.remaining in 0..500)
                require(it.batchLimit in 1..20)
                require(it.cooldownSeconds >= 60)
            }
        }
    }
}
