/*
 * Holds a routing failure bound to one plan, day and revision, together with the day's points it
 * concerns. parse checks a JSON record against the current plan and returns null on any mismatch
 * or malformed field. issue re-checks the record against the plan and turns POINT and SEGMENT
 * failures into a user-facing Trip40Issue. REQUEST failures produce no issue.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * After parse, points is empty for REQUEST, has one entry for POINT, and holds a contiguous run
 * for SEGMENT.
 */
data class Trip40RoutingFailure(
    val planId: String,
    val dayId: String,
    val revision: String,
    val scope: String,
    val points: List<Trip40Occurrence> = emptyList(),
) {
    /**
     * Returns null when the plan id, version or day id has changed, or when any recorded point no
     * longer equals the occurrence now at its position. This drops stale failures.
     */
    fun issue(plan: Trip40Plan, day: Int): Trip40Issue? {
        if (plan.planId != planId || plan.version != revision || plan.days[day].id != dayId) return null
        val occs = trip40Occurrences(plan, day)
        // The recorded points must still match the current occurrences of that day
        if (points.any { occs.getOrNull(it.position) != it }) return null
        // A STOP point gives a blocking coordinate issue carrying the stop id. An origin or return
        // point gives only a routing warning with no id.
        return if (scope == "POINT") {
            // single() throws unless there is exactly one point, which parse guarantees for POINT.
            val occ = points.single()
            val area = when (occ.role) {
                "ORIGIN" -> "出发地"
                "RETURN" -> "连住回程住处"
                else -> "地点"
            }
            Trip40Issue(
                day,
                if (occ.role == "STOP") "coordinate" else "routing",
                if (occ.role == "STOP") "block" else "warn",
                "第 ${day + 1} 天的$area「${occ.stop.name}」坐标暂时无法用于算路，请确认位置",
                if (occ.role == "STOP") occ.id else null,
            )
        } else if (scope == "SEGMENT") {
            // The message names only the first and last points of the segment.
            Trip40Issue(day, "routing", "warn", "第 ${day + 1} 天从「${points.first().stop.name}」到「${points.last().stop.name}」这一段暂未算出，暂不能确定具体原因，地点已保留")
        } else null
    }

    companion object {
        /**
         * Any failed require, strict read, getValue or cast throws, and runCatching turns that
         * into null.
         */
        fun parse(raw: JsonElement?, plan: Trip40Plan, dayId: String, candidateId: String? = null): Trip40RoutingFailure? = runCatching {
            val o = raw as? JsonObject ?: return null
            require(o.strictText("planId") == plan.planId && o.strictText("dayId") == dayId && o.strictText("revisionAtCapture") == plan.version)
            // With no candidateId argument, the record may carry candidateId only as absent or
            // JSON null.
            if (candidateId == null) require(o["candidateId"] == null || o["candidateId"] == JsonNull)
            else require(o.strictText("candidateId") == candidateId)
            val day = plan.days.indexOfFirst { it.id == dayId }
            require(day >= 0)
            val occs = trip40Occurrences(plan, day)
            // Each recorded point is looked up by position and must also match that occurrence's
            // stopId and role.
            fun occurrence(element: JsonElement): Trip40Occurrence {
                val obj = element.jsonObject
                val occ = requireNotNull(occs.getOrNull(obj.strictInt("position")))
                require(obj.strictText("stopId") == occ.id && obj.strictText("role") == occ.role)
                return occ
            }
            val scope = o.strictText("scope")
            val kind = o.strictText("provenance")
            val points = when (scope) {
                "REQUEST" -> {
                    // REQUEST must come from REQUEST_FAILURE and carry neither a point nor a
                    // segment.
                    require(kind == "REQUEST_FAILURE" && listOf("point", "segment").none { o[it] != null && o[it] != JsonNull })
                    emptyList<Trip40Occurrence>()
                }
                "POINT" -> {
                    require(kind == "LOCAL_VALIDATION" && (o["segment"] == null || o["segment"] == JsonNull))
                    listOf(occurrence(o.getValue("point")))
                }
                "SEGMENT" -> {
                    require(kind == "DISPATCH_CONTEXT" && (o["point"] == null || o["point"] == JsonNull))
                    val segment = o.getValue("segment").jsonObject
                    val start = segment.strictInt("fromPosition")
                    val end = segment.strictInt("toPosition")
                    // For example, with 4 occurrences, fromPosition 1 and toPosition 3 pass, but
                    // toPosition 1 or 4 fails.
                    require(start in 0..occs.lastIndex && end > start && end <= occs.lastIndex)
                    // A missing or non-array "points" fails the cast, which is also caught.
                    val exact = (segment["points"] as JsonArray).map(::occurrence)
                    // The segment must be contiguous and one of the navigation segments of the day
                    require(exact == occs.subList(start, end + 1) &&
                        Trip40Navigation.segments(occs, 18).any { it == exact })
                    exact
                }
                else -> error("Unknown failure scope")
            }
            // The failure stores the plan's current id and version, which equal the record's
            // values after the check above.
            Trip40RoutingFailure(requireNotNull(plan.planId), dayId, requireNotNull(plan.version), scope, points)
        }.getOrNull()
    }
}
