/*
 * Builds route failure details from a loosely shaped JSON payload and accepts several camelCase
 * and snake_case spellings for each key. Each field is read from a nested failure object first and
 * then from the top-level data. The message alone finally falls back to the caller's text, so it
 * is never null. routeStatus reads a status in the same top-level-then-nested way.
 */
package com.talvedor.lushu.android.features.tripplans

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

object TripPlanRouteFailureMapper {
    fun map(data: JsonElement?, fallbackMessage: String): TripPlanRouteFailure {
        // The nested object can sit under any of these keys, including day, so a day payload may
        // itself hold the failure fields.
        val failure = JsonUtils.obj(data, "failure", "routeFailure", "route_failure", "error", "day")
        return TripPlanRouteFailure(
            message = JsonUtils.string(failure, "reason", "failReason", "fail_reason", "errorMessage", "error_message", "message")
                ?: JsonUtils.string(data, "reason", "failReason", "fail_reason", "errorMessage", "error_message", "message")
                ?: fallbackMessage,
            reasonCode = JsonUtils.string(failure, "reasonCode", "reason_code", "errorCode", "error_code", "routeReasonCode")
                ?: JsonUtils.string(data, "reasonCode", "reason_code", "errorCode", "error_code", "routeReasonCode"),
            fromStopId = JsonUtils.string(failure, "blockedFromStopId", "blocked_from_stop_id", "fromStopId", "from_stop_id", "failedFromStopId")
                ?: JsonUtils.string(data, "blockedFromStopId", "blocked_from_stop_id", "fromStopId", "from_stop_id", "failedFromStopId"),
            toStopId = JsonUtils.string(failure, "blockedToStopId", "blocked_to_stop_id", "toStopId", "to_stop_id", "failedToStopId")
                ?: JsonUtils.string(data, "blockedToStopId", "blocked_to_stop_id", "toStopId", "to_stop_id", "failedToStopId"),
        )
    }

    /**
     * A status at the top level wins over one inside a nested day or route object.
     */
    fun routeStatus(data: JsonElement?): String? =
        JsonUtils.string(data, "routeStatus", "route_status", "status")
            ?: JsonUtils.string(JsonUtils.obj(data, "day", "route"), "routeStatus", "route_status", "status")
}
