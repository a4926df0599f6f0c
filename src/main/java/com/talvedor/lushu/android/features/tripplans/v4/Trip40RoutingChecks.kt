/*
 * Lists one day's points in navigation order and reads typed fields from JSON objects, throwing an
 * IllegalStateException instead of coercing when a field is absent or of the wrong kind.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.abs

/**
 * Points are gathered as origin, planned stops, then return, and numbered only after points with
 * navigation disabled are dropped, so a disabled origin makes the first stop position 0.
 */
fun trip40Occurrences(plan: Trip40Plan, day: Int): List<Trip40Occurrence> {
    // A day without planned stops yields nothing, even when an origin or return exists.
    if (plan.days[day].planned.isEmpty()) return emptyList()
    return buildList {
        Trip40Rules.origin(plan, day)?.second?.let { add(it to "ORIGIN") }
        plan.days[day].planned.forEach { add(it to "STOP") }
        Trip40Rules.backTo(plan, day)?.let { add(it to "RETURN") }
    }.filter { it.first.navigationEnabled }.mapIndexed { position, (stop, role) ->
        Trip40Occurrence(stop, position, role)
    }
}

fun JsonObject.strictText(key: String) =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error("Missing string")
/**
 * The integer, boolean and number readers reject quoted primitives, so "5" is not read as 5.
 */
fun JsonObject.strictInt(key: String) =
    (this[key] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.intOrNull ?: error("Missing integer")
fun JsonObject.strictBool(key: String) =
    (this[key] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.booleanOrNull ?: error("Missing boolean")
/**
 * abs(NaN) <= MAX_VALUE is false, so NaN and both infinities are rejected too.
 */
fun JsonObject.strictDouble(key: String) =
    (this[key] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.doubleOrNull
        ?.takeIf { abs(it) <= Double.MAX_VALUE } ?: error("Missing number")
