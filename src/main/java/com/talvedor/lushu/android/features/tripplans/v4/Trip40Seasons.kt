/*
 * Finds the numeric route ids a trip day can look up, parses fetched season records and turns them
 * into per-day out-of-season warnings. routes filters a day's stops and is reused by references,
 * which gathers the content versions seen for each route across the plan, and by issue. parse
 * checks one JSON record against the route id it was fetched for and throws Trip40Fault on any
 * mismatch. issue reads parsed records keyed by route id and compares them with the day's calendar
 * month.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object Trip40Seasons {
    fun routes(day: Trip40Day): Set<String> {
        val stops = day.planned.filter { it.official && it.identityKnown }
        return stops.mapNotNull { it.route }.filter { id ->
            Regex("[1-9][0-9]{0,9}").matches(id) && id.toLong() <= Int.MAX_VALUE &&
                day.sourceSummaries.none {
                    it.routeId == id && it.state == "SOURCE_UNAVAILABLE"
                }
        }.toSet()
    }

    fun references(plan: Trip40Plan): Map<String, List<String>> {
        val output = mutableMapOf<String, List<String>>()
        plan.days.forEach { day ->
            routes(day).forEach { id ->
                val values = day.sourceSummaries.filter { it.routeId == id }
                    .flatMap { listOfNotNull(it.currentVersion, it.importedVersion) } +
                    day.planned.filter { it.official && it.route == id && it.identityKnown }
                    .mapNotNull { it.sourceContentVersion }
                // Merging with what earlier days stored keeps one sorted, deduplicated list per
                // route across the whole plan.
                output[id] = (output[id].orEmpty() + values).distinct().sorted()
            }
        }
        return output.toMap()
    }

    fun parse(id: String, data: JsonElement): Trip40SeasonInfo {
        val object_ = data as? JsonObject ?: throw Trip40Fault("SOURCE_UNAVAILABLE")
        val value = object_["id"] as? JsonPrimitive
        // The id must be a JSON number, not a string, whose Int form equals the requested id: 42
        // matches "42", while the string "42" or 42.5 does not.
        if (value?.isString == false && value.intOrNull?.toString() == id) {
            return Trip40SeasonInfo(id, field(object_, "title", 255), field(object_, "season", 160))
        }
        throw Trip40Fault("SOURCE_UNAVAILABLE")
    }

    private fun field(object_: JsonObject, key: String, max: Int): String {
        val value = object_[key]
        // An absent or JSON null key yields an empty value; any other non-string value throws.
        if (value == null || value == JsonNull) return ""
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
            ?: throw Trip40Fault("SOURCE_UNAVAILABLE")
        // The limit is checked after trimming, so surrounding whitespace does not count.
        if (text.length <= max) return text
        throw Trip40Fault("SOURCE_UNAVAILABLE")
    }

    fun issue(plan: Trip40Plan, index: Int, values: Map<String, Trip40SeasonInfo>): Trip40Issue? {
        val start = plan.startDate ?: return null
        val date = start.plusDays(index.toLong())
        val day = plan.days[index]
        // A record whose guideId differs from its map key is ignored.
        val sources = routes(day).mapNotNull { id -> values[id]?.takeIf { it.guideId == id } }
        // A record with null months never warns; a start of 30 March with index 2 gives 1 April,
        // which warns against months 6..9.
        val matching = sources.filter { it.months?.contains(date.monthValue) == false }
        if (matching.isEmpty()) return null
        val text = matching.joinToString("；") {
            val title = it.title.ifBlank { "线路 ${it.guideId}" }
            "来源〈$title〉推荐${it.months!!.first()}–${it.months!!.last()}月游览"
        }
        // The fingerprint covers every matched source, not only the out-of-season ones.
        return Trip40Issue(index, "season", "warn",
            "第 ${index + 1} 天是 ${date.monthValue} 月 ${date.dayOfMonth} 日。$text；出发前请查看当地路况。",
            inputKey = (listOf(date.toString()) + day.planned.map {
                "${it.id}:${it.route}:${it.sourceContentVersion}"
            } + sources.sortedBy { it.guideId }.map { "${it.guideId}:${it.raw}" }).joinToString("|"))
    }
}
