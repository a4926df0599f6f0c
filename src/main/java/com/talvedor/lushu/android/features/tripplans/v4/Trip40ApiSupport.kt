/*
 * Helpers for the v4 trip-plan API: lenient JSON readers that turn absent or mistyped fields into
 * null, false, an empty object or an empty list, a plan id check, detection of POST routing paths,
 * and sorting of Trip40Fault errors into user messages and definite write rejections.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import com.talvedor.lushu.android.core.network.userVisibleMessage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal const val TRIP40_PATH = "app/trip-plans/v4"

internal const val TRIP40_RULES = "trip4-20261024-v1"

internal fun JsonObject.text(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

/**
 * Returns false when the key is absent, null or not a boolean.
 */
internal fun JsonObject.flag(key: String): Boolean =
    this[key]?.jsonPrimitive?.booleanOrNull == true

internal fun JsonObject.number(key: String): Int? =
    this[key]?.jsonPrimitive?.intOrNull

/**
 * An empty object stands in for a missing or non-object value, so chained reads such as
 * obj("a").text("b") yield null instead of throwing.
 */
internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: buildJsonObject {}

internal fun JsonObject.rows(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()

internal fun trip40Id(id: String): String {
    // Accepts 1 to 19 digits with no leading zero, so "0" and "012" throw
    // IllegalArgumentException.
    require(Regex("[1-9][0-9]{0,18}").matches(id))
    return id
}

/**
 * Matches, for example, POST "app/trip-plans/v4/12/days/3/route/compare", but not a GET to the
 * same path.
 */
internal fun trip40ExtendedRouting(
    method: String,
    path: String,
): Boolean = method == "POST" &&
    path.matches(
        Regex(
            "app/trip-plans/v4/[1-9][0-9]*/(?:routes/calculate|days/[1-9][0-9]*/route/compare)",
        ),
    )

/**
 * A Trip40Fault message is shown as is and must be non-null.
 */
internal fun Throwable.trip40Message(): String = when (this) {
    is Trip40Fault -> requireNotNull(message)
    else -> userVisibleMessage("暂时无法完成，请稍后重试")
}

internal fun Trip40Fault.isRequestIdConflict(): Boolean =
    http == 409 && reason == "REQUEST_ID_CONFLICT"

/**
 * && binds tighter than ||, so a request id conflict qualifies alone, while other faults need both
 * a listed status and a listed reason.
 */
internal fun Trip40Fault.isDefiniteWriteRejection(): Boolean =
    isRequestIdConflict() || http in setOf(400, 403, 404, 409, 410, 422) && reason in setOf(
        "REVISION_CONFLICT",
        "SOURCE_VERSION_CONFLICT",
        "SOURCE_ACCESS_DENIED",
        "SOURCE_UNAVAILABLE",
        "OFFICIAL_ORDER_UNCONFIRMED",
        "NOT_INITIAL_BLANK_DAY",
        "BLANK_DAY_QUOTA",
        "DAY_POINT_LIMIT",
        "PLAN_POINT_LIMIT",
        "INVALID_REQUEST",
        "INVALID_TARGET_STRUCTURE",
        "RULES_VERSION_UNSUPPORTED",
        "INVALID_LODGING_REPLACEMENT",
        "INVALID_STAY_AGAIN",
        "MULTIPLE_LODGING",
        "FREE_DAY_HAS_PLANNED_STOPS",
        "DAY_NOT_FOUND",
        "STOP_NOT_FOUND",
        "PLAN_NOT_FOUND",
        "UNDO_CONFLICT",
        "UNDO_EXPIRED",
        "UNDO_UNAVAILABLE",
    )
