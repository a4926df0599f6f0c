/*
 * Checks a route-calculation reply against the request body and the local trip plan, then turns it
 * into per-day routes, failure kinds and a message for the user. The companion's parse walks each
 * day result once and checks its day id, revision and shape. READY days with a full result become
 * routes only after their navigation steps match segments rebuilt locally from the saved stops.
 * Any mismatch throws and aborts the whole parse rather than dropping just that day.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Result of one parse. routes holds only READY days that carried a full result, in reply order.
 * finished holds every day present in results, including days that gave no route or were skipped.
 * failures maps day ids to short kind strings, and message keeps the text set by the last failing
 * day.
 */
internal data class Trip40RouteResponse(
    val routes: Map<String, Trip40CalculatedRoute>,
    val failures: Map<String, String>,
    val finished: Set<String>,
    val remaining: Set<String>,
    val message: String?,
    val failureContexts: Map<String, Trip40RoutingFailure> = emptyMap()
) {
    companion object {
        /**
         * With initial set, any day of the plan may be reported and completeness is not checked.
         * Otherwise the reply must account for exactly the requested days, split between results
         * and remainingDayIds.
         */
        fun parse(
            plan: Trip40Plan,
            body: JsonObject,
            response: JsonObject,
            requested: Set<String>,
            initial: Boolean
        ): Trip40RouteResponse {
            // The reply must echo the request's requestId, so a reply to a different request is
            // rejected.
            require(string(response, "requestId") == body.text("requestId"))
            val results = response["results"] as? JsonArray
                ?: throw IllegalStateException("Missing route results")
            val remainingArray = response["remainingDayIds"] as? JsonArray
                ?: throw IllegalStateException("Missing remaining days")
            // A reply carries at most 20 day results.
            require(results.size <= 20)
            val allowed = if (initial) plan.days.map { it.id }.toSet() else requested
            val remaining = remainingArray.map { item ->
                val primitive = item as? JsonPrimitive ?: throw IllegalArgumentException("Failed requirement.")
                require(primitive.isString)
                trip40Id(primitive.content)
            }
            // Remaining ids must be unique and allowed.
            require(remaining.size == remaining.distinct().size && remaining.all { it in allowed })
            val finished = mutableSetOf<String>()
            val failures = mutableMapOf<String, String>()
            val failureContexts = mutableMapOf<String, Trip40RoutingFailure>()
            val routes = linkedMapOf<String, Trip40CalculatedRoute>()
            var message: String? = null
            for (item in results) {
                val result = item.jsonObject
                val dayId = trip40Id(string(result, "dayId"))
                // Because of short-circuit evaluation, finished.add runs only for days that passed
                // the first two checks. It returns false for a day reported twice, which fails the
                // requirement.
                require(dayId in allowed && dayId !in remaining && finished.add(dayId))
                val dayIndex = plan.days.indexOfFirst { it.id == dayId }
                when (string(result, "routeState")) {
                    "READY" -> {
                        require(string(result, "revisionAtCapture") == plan.version)
                        // inputHash must be exactly 64 lowercase hex characters, so uppercase hex
                        // fails.
                        require(
                            Regex("[0-9a-f]{64}").matches(string(result, "inputHash"))
                        )
                        // A READY day either carries a full result object, which becomes a route,
                        // or only metrics, which are checked against the plan but add no route.
                        if (result["result"] is JsonObject) {
                            val available = result.obj("result")
                            val distance = coordinate(available, "distance")
                            val duration = coordinate(available, "duration")
                            require(distance >= 0.0 && duration >= 0.0)
                            val stops = Trip40SavedRouting.points(plan, dayIndex)
                            // Each segment must itself be a JSON array of objects, and a non-array
                            // element fails the cast.
                            val steps = (result["navigationSegments"] as? JsonArray
                                ?: throw IllegalStateException("Missing navigation")).map { segment ->
                                (segment as JsonArray).map(JsonElement::jsonObject)
                            }
                            val expected = Trip40Navigation.segments(
                                stops,
                                18
                            )
                            // Comparing the size lists first also catches a different segment
                            // count, which zip alone would hide by truncating. Each step must name
                            // its stop's id with any "#back" suffix stripped and lie within
                            // 0.000001 of the stop's map coordinate.
                            require(
                                steps.map { it.size } == expected.map { it.size } &&
                                    steps.zip(expected).all { (actual, expectedSegment) ->
                                        actual.size == expectedSegment.size &&
                                            actual.zip(expectedSegment).all { (step, stop) ->
                                                step.text("stopId") ==
                                                    stop.id.removeSuffix("#back") &&
                                                    abs(
                                                        coordinate(step, "latitude") - Trip40Rules.mapCoordinate(stop)[0]
                                                    ) < 0.000001 &&
                                                    abs(
                                                        coordinate(step, "longitude") - Trip40Rules.mapCoordinate(stop)[1]
                                                    ) < 0.000001
                                            }
                                    }
                            )
                            val polyline = available["polyline"] as? JsonArray
                                ?: throw IllegalStateException("Missing route line")
                            // The route line needs 2 to 200 000 points.
                            require(polyline.size in 2..200_000)
                            val points = polyline.map { point ->
                                val value = point.jsonObject
                                val latitude = coordinate(value, "latitude")
                                val longitude = coordinate(value, "longitude")
                                require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
                                doubleArrayOf(latitude, longitude)
                            }
                            // Raw values are scaled by 1/1000 and 1/60, so a distance of 12 500
                            // and a duration of 900 become 12.5 and 15.
                            routes[dayId] = Trip40CalculatedRoute(
                                Trip40Drive(distance / 1_000, duration / 60, Double.NaN, false),
                                points,
                                expected
                            )
                        } else {
                            val metrics = result.obj("metrics")
                            // A metrics-only result must belong to this plan, day and revision. It
                            // must also come from OFFICIAL_KML with the day's source content
                            // version and repeat the result's inputHash.
                            require(
                                metrics.text("planId") == plan.planId &&
                                    metrics.text("dayId") == dayId &&
                                    metrics.text("revisionAtCapture") == plan.version &&
                                    metrics.text("distanceSource") == "OFFICIAL_KML" &&
                                    metrics.text("officialContentVersion") ==
                                    plan.days[dayIndex].sourceContentVersion &&
                                    metrics.text("inputHash") == result.text("inputHash")
                            )
                        }
                    }

                    "NOT_REQUIRED" -> require(
                        plan.days[dayIndex].free &&
                            Trip40SavedRouting.points(plan, dayIndex).size < 2
                    )

                    "FAILED" -> {
                        val reason = result.text("reason")
                        // The failure context is kept whenever it parses, even for a day that is
                        // then skipped below.
                        Trip40RoutingFailure.parse(result["routingFailure"], plan, dayId)
                            ?.let { failureContexts[dayId] = it }
                        // A day that fails for lack of points and really has fewer than two saved
                        // stops is left out of failures and message, yet stays in finished.
                        if (reason == "INSUFFICIENT_POINTS" && Trip40SavedRouting.points(
                                plan,
                                dayIndex
                            ).size < 2
                        ) {
                            continue
                        }
                        // The rate-limit reason and both budget reasons collapse to "limited", and
                        // any unlisted reason becomes "unavailable".
                        val kind = when (reason) {
                            "RATE_LIMITED" -> "limited"
                            "ROUTE_IN_PROGRESS" -> "inprogress"
                            "INVALID_ROUTING_COORDINATE" -> "coordinate"
                            "ROUTING_PROVIDER_UNAVAILABLE" -> "provider"
                            "ROUTE_BUDGET_EXHAUSTED" -> "limited"
                            "ROUTE_MONTHLY_BUDGET_EXHAUSTED" -> "limited"
                            else -> "unavailable"
                        }
                        failures[dayId] = kind
                        // message is shared across the loop, so when several days fail, the text
                        // from the last one wins.
                        message = when (kind) {
                            "inprogress" -> "原次计算仍在处理中，请稍后继续确认"
                            "limited" -> "算路暂时受限，请稍后重试，行程已保存"
                            "provider" -> "路线暂未算出，暂时无法确认原因。行程里的点已保留。"
                            else -> "部分日期暂未算出路线，行程已保存"
                        }
                    }

                    "STALE" -> {
                        failures[dayId] = "stale"
                        message = "路线已变化，请重新读取云端后计算"
                    }

                    "RESULT_UNAVAILABLE" -> {
                        // A missing result counts as still in progress only while dispatchState is
                        // INTENT or DISPATCH_RESERVED; any other value counts as unknown.
                        val preserved = result.text(
                            "dispatchState"
                        ) in setOf("INTENT", "DISPATCH_RESERVED")
                        failures[dayId] = if (preserved) "inprogress" else "unknown"
                        message = if (preserved) "原次计算仍在处理中，请稍后继续确认" else "原次计算结果未保留，稍后可重新计算"
                    }

                    else -> error("Unknown route state")
                }
            }
            // Example: if a, b and c were requested, a finished and b is remaining, the check
            // fails because c is unaccounted for. An extra day was already rejected by the allowed
            // checks.
            require(initial || finished + remaining == requested)
            return Trip40RouteResponse(
                routes,
                failures,
                finished,
                remaining.toSet(),
                message,
                failureContexts
            )
        }

        /**
         * Reads a field that must be a JSON string; a missing, null or numeric value fails with
         * IllegalArgumentException.
         */
        private fun string(value: JsonObject, name: String): String {
            val primitive = value[name] as? JsonPrimitive
            require(primitive?.isString == true)
            return primitive.content
        }

        /**
         * Also reads distance and duration. The field must be a non-string primitive that parses
         * to a finite double, so quoted numbers, null and booleans fail.
         */
        private fun coordinate(value: JsonObject, name: String): Double {
            val primitive = value[name] as? JsonPrimitive
            require(primitive?.isString == false)
            val number = requireNotNull(primitive.doubleOrNull)
            require(number.isFinite())
            return number
        }
    }
}
