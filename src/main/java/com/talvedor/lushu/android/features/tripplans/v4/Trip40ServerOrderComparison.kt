/*
 * Asks the server to compare real road routes for one day's two stop orders and turns the reply
 * into a Trip40OrderOutcome. Candidate A is the saved order and candidate B is the proposed
 * reordering. compare builds both candidates, checks the compare-policy contract, posts the
 * request body and hands the reply to parse. parse validates every candidate's navigation points,
 * segments and totals against occurrences computed locally from the same plan. stillCurrent is
 * re-checked before and after each network call, so a plan edited meanwhile yields Unavailable
 * instead of a stale answer.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * canCompare and current are called again on every stillCurrent check, so they must return live
 * state rather than a snapshot.
 */
class Trip40ServerOrderComparison(
    private val api: Trip40Api,
    private val canCompare: () -> Boolean,
    private val current: () -> Trip40Plan
) : Trip40OrderComparisonPort {
    override suspend fun compare(input: Trip40OrderInput): Trip40OrderOutcome {
        if (!stillCurrent(input)) {
            return Trip40OrderOutcome.Unavailable()
        }
        // Any failed require, cast or strict read below lands in the generic Exception branch and
        // becomes Unavailable with its default message.
        return try {
            val plans = candidates(input)
            val path = "app/trip-plans/v4/${trip40Id(requireNotNull(input.original.planId))}/days/${trip40Id(input.dayId)}/route"
            val policy = api.wire.request("GET", "$path/compare-policy").jsonObject
            // The policy must match this exact contract: version 1, two candidates and four
            // provider dispatches. Any other shape throws and ends as a generic Unavailable.
            require(
                policy.strictInt("contractVersion") == 1 && policy.strictBool("supported") &&
                    policy.strictInt("candidateCount") == 2 && policy.strictInt("maxProviderDispatches") == 4
            )
            if (!policy.strictBool("enabled")) {
                return Trip40OrderOutcome.Unavailable("实际道路比较暂未启用，行程未调整")
            }
            if (!stillCurrent(input)) {
                return Trip40OrderOutcome.Unavailable("行程有更新，请重新比较")
            }
            // The plan is checked again after the POST, because the user may have edited it while
            // the request was in flight.
            val result = api.wire.request("POST", "$path/compare", body(input, plans)).jsonObject
            if (!stillCurrent(input)) {
                return Trip40OrderOutcome.Unavailable("行程有更新，请重新比较")
            }
            parse(input, plans, result)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Trip40Fault) {
            // A routing failure is tied to a candidate only when its candidateId is exactly A or
            // B; any other value falls through to the reason-based message.
            val candidate = error.routingFailure?.text("candidateId")?.takeIf { it in setOf("A", "B") }
            val issueText = candidate?.let {
                // Rebuilding and parsing run inside runCatching, so any exception here only drops
                // back to the reason-based text and never escapes the catch block.
                runCatching {
                    val plan = candidates(input)[if (it == "A") 0 else 1]
                    Trip40RoutingFailure.parse(error.routingFailure, plan, input.dayId, it)
                        ?.issue(plan, input.dayIndex)
                        ?.text
                }.getOrNull()
            }
            // A specific routing issue takes precedence; otherwise the server reason picks one of
            // four fixed messages.
            val text = issueText?.let { "$it；行程未调整" } ?: when (error.reason) {
                "COMPARISON_DISABLED" -> "实际道路比较暂未启用，行程未调整"
                "REVISION_CONFLICT" -> "行程有更新，请重新比较"
                "RATE_LIMITED", "ROUTE_BUDGET_EXHAUSTED", "ROUTE_MONTHLY_BUDGET_EXHAUSTED" -> "道路比较暂时受限，请稍后再试，行程未调整"
                else -> "暂时无法比较实际道路，行程未调整"
            }
            Trip40OrderOutcome.Unavailable(text)
        } catch (error: Exception) {
            Trip40OrderOutcome.Unavailable()
        }
    }

    /**
     * Compares the whole plan by equality, so any change to days, stops or version counts as
     * stale.
     */
    private fun stillCurrent(input: Trip40OrderInput) =
        canCompare() && current() == input.original

    companion object {
        // Candidate A is the saved plan; candidate B is the saved plan with the proposed stop order for the day.
        fun candidates(input: Trip40OrderInput): List<Trip40Plan> {
            require(input.dayIndex >= 0 && input.original.planId != null && input.original.version != null)
            // The version must be a decimal with no leading zeros and at most 19 digits: "0" and
            // "42" pass, "042" fails.
            require(input.original.version.matches(Regex("0|[1-9][0-9]{0,18}")))
            // Both plans must share planId, version and the same day ids in the same order; only
            // the chosen day may differ.
            require(
                input.original.planId == input.proposed.planId &&
                    input.original.version == input.proposed.version &&
                    input.original.days.map { it.id } == input.proposed.days.map { it.id }
            )
            val originalDay = input.original.days[input.dayIndex]
            val proposedDay = input.proposed.days[input.dayIndex]
            val current = originalDay.planned.map { it.id }
            val proposed = proposedDay.planned.map { it.id }
            // The day must not be free, must have 2 to 18 unique stops, and the proposal must be a
            // true permutation. For example, [a,b,c] to [a,c,b] passes, while the unchanged
            // [a,b,c] fails.
            require(
                !originalDay.free && current.size in 2..18 &&
                    current.distinct().size == current.size &&
                    current.toSet() == proposed.toSet() &&
                    proposed.size == current.size &&
                    current != proposed
            )
            // The results are discarded; each id is passed to trip40Id only so that any exception
            // it throws stops construction.
            current.forEach { trip40Id(it) }
            // The first stop is fixed, and when Trip40Rules.tonight returns a stop, the proposal
            // must end there.
            require(current.first() == proposed.first())
            Trip40Rules.tonight(input.original, input.dayIndex)?.let {
                require(proposed.last() == it.id)
            }
            // The stop data keyed by id must be identical, so the two candidates differ only in
            // order.
            require(originalDay.stops.associateBy { it.id } ==
                proposedDay.stops.associateBy { it.id }
            )
            // Candidate B is the original plan with only this day's stops replaced; every other
            // day and field comes from the original.
            val proposedPlan = input.original.copy(
                days = input.original.days.mapIndexed { index, day ->
                    if (index == input.dayIndex) day.copy(stops = proposedDay.stops) else day
                }
            )
            return listOf(input.original, proposedPlan)
        }

        fun body(input: Trip40OrderInput, plans: List<Trip40Plan>): JsonObject {
            // requestId is limited to 1 to 64 characters from letters, digits and . _ : -.
            require(input.requestId.matches(Regex("[A-Za-z0-9._:-]{1,64}")))
            return buildJsonObject {
                put("contractVersion", 4)
                put("rulesVersion", "trip4-20261024-v1")
                put("expectedRevision", input.original.version)
                put("requestId", input.requestId)
                putJsonArray("candidates") {
                    plans.forEachIndexed { index, plan ->
                        add(buildJsonObject {
                            // The candidate ids follow list position, which matches the A and B
                            // lookups in parse and compare.
                            put("candidateId", if (index == 0) "A" else "B")
                            put("orderedStopIds", JsonArray(plan.days[input.dayIndex].planned.map {
                                JsonPrimitive(it.id)
                            }))
                        })
                    }
                }
            }
        }

        fun parse(
            input: Trip40OrderInput,
            plans: List<Trip40Plan>,
            value: JsonObject
        ): Trip40OrderOutcome {
            // The reply must echo the plan, day, request and revision it was sent for, or parsing
            // aborts.
            require(value.strictText("planId") == input.original.planId &&
                value.strictText("dayId") == input.dayId &&
                value.strictText("requestId") == input.requestId &&
                value.strictText("revisionAtCapture") == input.original.version
            )
            val replayed = value.strictBool("replayed")
            val comparable = value.strictBool("comparable")
            val state = value.strictText("comparisonState")
            // A replayed reply or RESULT_UNAVAILABLE carries no usable routes, so the user is
            // asked to compare again.
            if (replayed || state == "RESULT_UNAVAILABLE") {
                return Trip40OrderOutcome.Unavailable("这次比较结果未保留，行程未调整；需要时可再次点“看看”")
            }
            if (state == "STALE") return Trip40OrderOutcome.Unavailable("行程有更新，请重新比较")
            require(state in setOf("READY", "PARTIAL"))
            val rows = (value["candidates"] as JsonArray)
                .map { it.jsonObject }
            require(rows.size == 2)
            // associateBy would merge duplicate ids, so the key check below and the size check
            // above together require exactly one A and one B.
            val candidates = rows.associateBy { it.strictText("candidateId") }
            require(candidates.keys == setOf("A", "B"))
            val results = List(2) { index -> parseResult(candidates, plans, input, index) }
            // Ready needs all three conditions: state READY, comparable true and both drives
            // parsed. A PARTIAL reply always ends as Unavailable with per-candidate facts.
            if (state == "READY" && comparable && results.all { it != null }) {
                return Trip40OrderOutcome.Ready(checkNotNull(results[0]), checkNotNull(results[1]))
            }
            val facts = List(2) { index ->
                parseFact(candidates, plans, input, index, results[index])
            }
            return Trip40OrderOutcome.Unavailable(
                "${facts.joinToString("；")}，暂不能比较，行程未调整"
            )
        }

        private fun parseResult(
            candidates: Map<String, JsonObject>,
            plans: List<Trip40Plan>,
            input: Trip40OrderInput,
            index: Int
        ): Trip40Drive? {
            // Only READY produces a drive; FAILED and NOT_RUN give null, and any other state
            // throws.
            val value = candidates.getValue(if (index == 0) "A" else "B")
            return when (value.strictText("routeState")) {
                "READY" -> drive(value, plans[index], input.dayIndex)
                "FAILED", "NOT_RUN" -> null
                else -> error("Unknown candidate state")
            }
        }

        private fun parseFact(
            candidates: Map<String, JsonObject>,
            plans: List<Trip40Plan>,
            input: Trip40OrderInput,
            index: Int,
            result: Trip40Drive?
        ): String {
            val prefix = if (index == 0) "当前走法" else "建议走法"
            val value = candidates.getValue(if (index == 0) "A" else "B")
            // km is truncated, not rounded: 12.9 is shown as 12.
            if (result != null) return "$prefix ${result.km.toInt()} 公里"
            if (value.strictText("routeState") == "NOT_RUN") return "${prefix}尚未计算"
            // The routingFailure object nested in failure is parsed against this candidate's own
            // plan, so the issue text refers to its stop order.
            val issue = Trip40RoutingFailure.parse(
                value.obj("failure")["routingFailure"],
                plans[index],
                input.dayId,
                if (index == 0) "A" else "B"
            ) ?.issue(plans[index], input.dayIndex)
            return issue?.let { "$prefix：${it.text}" } ?: "${prefix}未算出"
        }

        private fun drive(row: JsonObject, plan: Trip40Plan, day: Int): Trip40Drive {
            // inputHash must be exactly 64 lowercase hex characters.
            require(row.strictText("inputHash").matches(Regex("[0-9a-f]{64}")))
            val occurrences = trip40Occurrences(plan, day)
            require(occurrences.size in 2..20)
            val points = row["navigationPoints"] as JsonArray
            require(points.size == occurrences.size)
            // Points are paired with occurrences in order, so each point must match position by
            // position.
            points.zip(occurrences).forEach { (point, occurrence) ->
                validate(point.jsonObject, occurrence)
            }
            val segmentRows = row["navigationSegments"] as JsonArray
            // Each server segment must have as many geometry points as the local split produced by
            // Trip40Navigation.segments with 18.
            val occurrenceSegments = Trip40Navigation.segments(occurrences, 18)
            require(segmentRows.size == occurrenceSegments.size)
            segmentRows.zip(occurrenceSegments).forEach { (segment, expectedOccurrences) ->
                val geometry = segment as JsonArray
                require(geometry.size == expectedOccurrences.size)
                geometry.zip(expectedOccurrences).forEach { (point, occurrence) ->
                    validate(point.jsonObject, occurrence)
                }
            }
            val result = row.getValue("result").jsonObject
            val total = metrics(result)
            val duration = (result["segments"] as JsonArray).map { metrics(it.jsonObject) }
            // The per-segment distances and durations must each sum to the totals within 0.01.
            require(
                duration.size == occurrenceSegments.size &&
                    abs(duration.sumOf { it.first } - total.first) < 0.01 &&
                    abs(duration.sumOf { it.second } - total.second) < 0.01
            )
            // The totals are divided by 1000 and 60, so a distance of 12500 and a duration of 5400
            // become 12.5 and 90.0. The other two fields are fixed at 0.0 and false.
            return Trip40Drive(
                total.first / 1000,
                total.second / 60,
                0.0,
                false
            )
        }

        private fun validate(point: JsonObject, occurrence: Trip40Occurrence) {
            require(
                point.strictText("stopId") == occurrence.id &&
                    point.strictInt("position") == occurrence.position &&
                    point.strictText("role") == occurrence.role
            )
            // Longitude is checked against expected[1] and latitude against expected[0], both
            // within 0.000001, and the stop's coordinate must be valid.
            val expected = Trip40Rules.mapCoordinate(occurrence.stop)
            require(
                occurrence.stop.coordinateValid &&
                    abs(point.strictDouble("longitude") - expected[1]) < 0.000001 &&
                    abs(point.strictDouble("latitude") - expected[0]) < 0.000001
            )
        }

        private fun metrics(value: JsonObject): Pair<Double, Double> {
            val distance = value.strictDouble("distance")
            val duration = value.strictDouble("duration")
            require(distance >= 0 && duration >= 0)
            val line = value["polyline"] as JsonArray
            // A polyline needs 2 to 200,000 points, each within the valid longitude and latitude
            // ranges.
            require(line.size in 2..200_000)
            line.forEach { point ->
                val coordinate = point.jsonObject
                require(
                    coordinate.strictDouble("longitude") in -180.0..180.0 &&
                        coordinate.strictDouble("latitude") in -90.0..90.0
                )
            }
            return distance to duration
        }
    }
}
