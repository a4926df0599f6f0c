/*
 * Pure planning rules over an immutable trip plan: every function reads a Trip40Plan and a day
 * index and either answers a question or returns a new plan built with patch or copy. Distance
 * work rests on hav, which estimate scales into road figures for drive, and on detour, which picks
 * insertion slots and the stops that tidy demotes. Days are linked through origin, tonight and
 * backTo, so a day starts where the previous one ended; server-derived days take these stops from
 * ids on the day instead. The stop edits add, status, remove and moveBy clear officialKm and
 * officialMinutes, and move inherits that through remove and add, so drive falls back to estimates
 * afterwards.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import com.talvedor.lushu.android.core.map.CoordinateTransform
import java.time.LocalDate
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

object Trip40Rules {
    /**
     * True only when every official stop on every day has a known identity; a plan with no stops
     * passes.
     */
    fun officialIdentityComplete(p: Trip40Plan): Boolean = p.days.flatMap { it.stops }.all { !it.official || it.identityKnown }
    /**
     * Cap on a day's planned stops, checked by add, status and tidy.
     */
    const val MAX = 18


    /**
     * Exact codes, or any type containing 酒店 or 住宿, give "stay"; otherwise the custom flag picks
     * the kind, so "度假酒店" is "stay" and "museum" with custom=true is "custom".
     */
    fun stopKind(type: String, custom: Boolean = false): String {
        val t = type
        return if (t in setOf("3", "03", "住宿", "stay", "hotel") ||
            t.contains("酒店") || t.contains("住宿")
        ) "stay"
        else if (custom) "custom" else "scenic"
    }

    /** Stops that are not already GCJ-02 are converted from WGS-84 before drawing; GCJ-02 stops are used unchanged. */
    fun mapCoordinate(s: Trip40Stop): DoubleArray {
        val mapped = if (s.gcj02) null else CoordinateTransform.wgs84ToGcj02(s.lat, s.lng)
        return doubleArrayOf(mapped?.latitude ?: s.lat, mapped?.longitude ?: s.lng)
    }

    /** Great-circle distance in km; 0 when either stop has no valid coordinate. */
    fun hav(a: Trip40Stop, b: Trip40Stop): Double {
        if (!a.coordinateValid || !b.coordinateValid) return 0.0
        val la = a.lat * (Math.PI / 180)
        val lb = b.lat * (Math.PI / 180)
        val dLa = (b.lat - a.lat) * (Math.PI / 180)
        val dLo = (b.lng - a.lng) * (Math.PI / 180)
        // Haversine term; the coerceIn guards against rounding pushing h past 1, where sqrt and
        // asin would give NaN, and 12742 is twice the mean Earth radius in km.
        val h = sin(dLa / 2).pow(2) + cos(la) * cos(lb) * sin(dLo / 2).pow(2)
        return 12742 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun estimate(a: Trip40Stop, b: Trip40Stop): Trip40Drive {
        // Road distance is taken as 1.55 times the straight line at 52 km/h, rounded to whole
        // minutes: 100 km straight gives 155 km and 155/52*60 = 178.8, so 179 minutes.
        val rawKm = hav(a, b) * 1.55
        val minutes = floor((rawKm / 52 * 60)+0.5)
        return Trip40Drive(rawKm, minutes)
    }
    /**
     * Rounds to the nearest half hour before comparing: 615 minutes gives 10.5 h and is tiring,
     * while 614 gives 10 h and is not.
     */
    fun tired(minutes: Double): Boolean = floor(minutes / 30 + 0.5) / 2 > 10

    /** Hours are rounded to the nearest half hour. */
    fun fmtMinutes(m: Double): String = if (m < 60) "${max(1, floor(m + 0.5).toInt())} 分钟" else {
        // For 95 minutes, 95/30 + 0.5 = 3.67 floors to 3, giving "1.5 小时"; for 120 the value 2.0
        // prints as "2 小时". Under 60 the minute count is rounded and is never below 1.
        val h = floor(m / 30 + 0.5) / 2; "${if (h % 1.0 == 0.0) h.toInt().toString() else h.toString()} 小时"
    }

    /**
     * Removes one trailing suffix, so "黄山风景区" becomes "黄山"; if fewer than two characters would
     * remain, the name is kept whole.
     */
    fun strip(name: String): String = Regex("(国际大酒店|国际酒店|大酒店|度假酒店|精品酒店|美居酒店|酒店|宾馆|游客中心|风景区|景区)$")
        .replace(name, "").takeIf { it.length >= 2 } ?: name

    fun tonight(p: Trip40Plan, d: Int): Trip40Stop? {
        val day = p.days[d]
        // Server-derived days trust the lodging id, but only if that stop is a hotel.
        if (day.serverDerived) return day.planned.firstOrNull { it.id == day.effectiveLodgingStopId && it.hotel }
        val hs = day.planned.filter { it.hotel }
        // With zero or one planned hotel there is nothing to choose between.
        if (hs.size < 2) return hs.firstOrNull()
        val ns = p.days.getOrNull(d + 1)?.planned?.filter { !it.hotel }.orEmpty()
        if (ns.isEmpty()) return hs.last()
        // With several hotels, keeps the one whose closest next-day stop is nearest; without
        // next-day stops the last hotel wins.
        return hs.minBy { h -> ns.minOf { hav(h, it) } }
    }

    fun origin(p: Trip40Plan, d: Int): Pair<Int, Trip40Stop>? {
        if (p.days[d].serverDerived) {
            val originId = p.days[d].originStopId ?: return null
            // Searches the stops of every day, not only planned ones, and returns the first day
            // holding the id.
            return p.days.indices.firstNotNullOfOrNull { route -> p.days[route].stops.firstOrNull { it.id == originId }?.let { route to it } }
        }
        // Walks back day by day, skipping days with no planned stops, and takes the latest day's
        // last planned stop.
        for (i in d - 1 downTo 0) {
            val day = p.days[i]
            // A stay-again day without its own hotel ends back at its origin, so the search
            // recurses to resolve chains of such days; if that yields nothing, its last planned
            // stop is used.
            if (day.stayAgain && day.planned.none(Trip40Stop::hotel)) origin(p, i)?.let { return it }
            day.planned.lastOrNull()?.let { return i to it }
        }
        return null
    }

    /**
     * A day may stay again only if it has no planned hotel and it starts from a hotel.
     */
    fun canStayAgain(p: Trip40Plan, d: Int): Boolean =
        p.days[d].planned.none(Trip40Stop::hotel) && origin(p, d)?.second?.hotel == true

    fun backTo(p: Trip40Plan, d: Int): Trip40Stop? {
        val day = p.days[d]
        if (day.serverDerived) return p.days.flatMap { it.stops }.firstOrNull { it.id == day.returnStopId }
        // Locally the day returns to its origin only when flagged and still eligible.
        return origin(p, d)?.second?.takeIf { day.stayAgain && canStayAgain(p, d) }
    }

    fun routeStops(p: Trip40Plan, d: Int): List<Trip40Stop> {
        val planned = p.days[d].planned
        val home = backTo(p, d)
        // The appended return stop gets "#back" on its id so it differs from the origin stop it
        // copies; a day with no planned stops gets no return leg.
        return if (home == null || planned.isEmpty()) planned else planned + home.copy(id = home.id + "#back")
    }

    /**
     * Switching on is ignored when not allowed; switching off always applies.
     */
    fun stayAgain(p: Trip40Plan, d: Int, on: Boolean): Trip40Plan =
        if (on && !canStayAgain(p, d)) p else p.patch(d) { it.copy(stayAgain = on) }

    /**
     * Flags a non-final, non-free day with planned stops that has neither a hotel tonight nor a
     * return stop.
     */
    fun missingHotel(p: Trip40Plan, d: Int): Boolean =
        d < p.days.lastIndex && !p.days[d].free && p.days[d].planned.isNotEmpty() && tonight(p, d) == null && backTo(p, d) == null

    /**
     * Precedence: a real drive for the day's id, then the official km (minutes from the official
     * value or 52 km/h, with no 1.55 factor), then the estimate. The third field is the approach
     * minutes from the origin to the first route stop.
     */
    fun drive(p: Trip40Plan, d: Int, real: Map<String, Trip40Drive> = emptyMap()): Trip40Drive {
        real[p.days[d].id]?.let { return it }
        val day = p.days[d]; val stops = routeStops(p, d); val start = origin(p, d)?.second
        val approach = if (start == null || stops.isEmpty()) Trip40Drive(0.0, 0.0) else estimate(start, stops.first())
        day.officialKm?.let { return Trip40Drive(it, day.officialMinutes ?: floor((it/52*60)+0.5), approach.minutes) }
        val road = stops.zipWithNext(::estimate)
        // Sums the approach plus each consecutive leg of the route, including any return leg from
        // routeStops.
        return Trip40Drive(approach.km + road.sumOf { it.km }, approach.minutes + road.sumOf { it.minutes }, approach.minutes)
    }

    fun title(p: Trip40Plan, d: Int): String {
        val day = p.days[d]
        if (day.title.isNotBlank()) return day.title
        val stops = day.planned; val start = origin(p, d)?.second?.let { strip(it.name) }
        // An empty free day reads "在X自由活动" from its origin; a single stop reads origin → stop;
        // longer days read first → last.
        return when { stops.isEmpty() -> if (day.free) start?.let { "在${it}自由活动" } ?: "自由活动" else "还没有安排"
            stops.size == 1 -> start?.let { "$it → ${strip(stops[0].name)}" } ?: stops[0].name
            else -> "${stops.first().name} → ${strip(stops.last().name)}" }
    }

    /** Keeps one planned hotel per day at the end and moves the cheapest detours to backup while a day exceeds MAX. */
    fun tidy(p: Trip40Plan): Trip40Preview {
        var plan = p; val returned = linkedMapOf<String, List<String>>()
        plan.days.indices.forEach { d ->
            val night = tonight(plan, d)
            // Demotes every planned hotel except tonight's.
            var next = plan.days[d].stops.map { if (it.hotel && it.status == "planned" && it.id != night?.id) it.copy(status = "backup") else it }
            // Moves tonight's hotel to the end of the stop list.
            night?.let { saved -> next = next.filter { it.id != saved.id } + saved }
            val back = plan.days[d].stops.filter { it.hotel && it.status == "planned" && it.id != night?.id }.mapTo(mutableListOf()) { it.id }
            // Each pass demotes the planned stop whose removal saves the least distance, never
            // tonight's hotel or the first or last ordinary stop; it stops early when no candidate
            // remains.
            while (next.count { it.status == "planned" } > MAX) {
                val active = next.filter { it.status == "planned" }
                val ordinary = active.filterNot(Trip40Stop::hotel)
                val candidate = active.withIndex()
                    .filter { (_, s) -> s.id != night?.id && s.id != ordinary.firstOrNull()?.id && s.id != ordinary.lastOrNull()?.id }
                    .minByOrNull { (i, s) -> detour(active.getOrNull(i - 1), s, active.getOrNull(i + 1)) } ?: break
                back += candidate.value.id; next = next.map { if (it.id == candidate.value.id) it.copy(status = "backup") else it }
            }
            // Day id maps to the ids demoted for that day: extra hotels first, then detours in
            // removal order.
            returned[plan.days[d].id] = back
            val finalStops = next
            plan = plan.patch(d) { it.copy(stops = finalStops) }
        }
        return Trip40Preview(plan, returned)
    }

    fun detour(a: Trip40Stop?, p: Trip40Stop, b: Trip40Stop?): Double = when {
        // Extra distance from passing through p: with a and b 10 km apart and p 6 km from each, 6
        // + 6 - 10 = 2; with one neighbour only that leg counts.
        a != null && b != null -> hav(a, p) + hav(p, b) - hav(a, b)
        a != null -> hav(a, p)
        b != null -> hav(p, b)
        else -> 0.0
    }

    fun endIndex(p: Trip40Plan, d: Int): Int {
        // Index just before tonight's hotel, so insertions stay ahead of it; with no hotel, the
        // end of the list.
        val saved = tonight(p, d) ?: return p.days[d].planned.size
        return p.days[d].planned.indexOfFirst { it.id == saved.id }.takeIf { it >= 0 } ?: p.days[d].planned.size
    }

    /** Distance in km from s to segment a–b on a flat projection around s (lat=110.57km, lng=111.32*cos(s.lat)), clamped to the endpoints. */
    fun distanceToSegment(s: Trip40Stop, a: Trip40Stop, b: Trip40Stop): Double {
        val kmPerLng = 111.32 * cos(s.lat * Math.PI / 180)
        val sx = 0.0; val sy = 0.0
        // Coordinates are relative to s, which sits at the origin.
        val ax = (a.lng - s.lng) * kmPerLng; val ay = (a.lat - s.lat) * 110.57
        val bx = (b.lng - s.lng) * kmPerLng; val by = (b.lat - s.lat) * 110.57
        val dx = bx - ax; val dy = by - ay; val len = dx * dx + dy * dy
        // t is the projection of s onto a–b, clamped to the segment; when a and b coincide, t=0
        // measures to a.
        val t = if (len == 0.0) 0.0 else ((((sx-ax)*dx+(sy-ay)*dy)/len).coerceIn(0.0,1.0))
        // Distance from the origin to the closest point on the segment.
        return hypot(ax + t * dx, ay + t * dy)
    }

    fun distanceToDay(p: Trip40Plan, d: Int, s: Trip40Stop): Double {
        // Polyline of the origin plus the day's planned stops, dropping any without valid
        // coordinates.
        val stops = ((origin(p, d)?.second)?.takeIf(Trip40Stop::coordinateValid)?.let { listOf(it) }.orEmpty() + p.days[d].planned.filter(Trip40Stop::coordinateValid))
        return when (stops.size) {
            // Infinity keeps a day without coordinates from winning nearestDay.
            0 -> Double.POSITIVE_INFINITY
            1 -> hav(s, stops[0])
            else -> stops.zipWithNext { a, b -> distanceToSegment(s, a, b) }.min()
        }
    }

    /**
     * Ties go to the earliest day; a plan with no days yields 0.
     */
    fun nearestDay(p: Trip40Plan, s: Trip40Stop): Int = p.days.indices.minByOrNull { distanceToDay(p, it, s) } ?: 0

    fun bestIndex(p: Trip40Plan, d: Int, s: Trip40Stop): Int = (0..endIndex(p, d)).minByOrNull {
        // Slot i sits between planned[i-1] (or the origin for i=0) and planned[i]; the final slot
        // has no b, so only the leg from the previous stop counts.
        val stops = p.days[d].planned; val a = if (it > 0) stops.getOrNull(it - 1) else origin(p, d)?.second; val b = stops.getOrNull(it)
        detour(a, s, b)
    } ?: 0

    fun terminal(s: Trip40Stop): Boolean {
        if (s.hotel) return false
        // Drops a trailing parenthetical, so "上海虹桥站（高铁）" is checked as "上海虹桥站".
        val n = s.name.replace(Regex("[（(].*[)）]$"), "").trim()
        if (Regex("(加油|充电|换电|服务|补给|收费|检查|观测|气象|水文|景区)站$").containsMatchIn(n)) return false
        // Transport hubs match by suffix, plus names of 2–5 Han characters with an optional
        // direction before 站, such as "杭州东站".
        return Regex("(火车站|高铁站|动车站|客运站|汽车站|客运中心|机场|码头)$").containsMatchIn(n) || Regex("^[\\u4e00-\\u9fa5]{2,5}[东西南北]?站$").matches(n)
    }

    /**
     * Official stops match any day with the same poiId; others match only the first day that
     * contains s itself.
     */
    fun duplicateDay(p: Trip40Plan, s: Trip40Stop): Int? = p.days.indexOfFirst { day -> day.stops.any { it.poiId == s.poiId && (s.official || day == p.days.firstOrNull { other -> s in other.stops }) } }.takeIf { it >= 0 }
    fun add(p: Trip40Plan, d: Int, s: Trip40Stop, atEnd: Boolean = terminal(s)): Trip40Plan {
        // Official stops are unique across the plan; other stops only within the day.
        if ((if (s.official) p.days.any { it.stops.any { stop -> stop.poiId == s.poiId } } else p.days[d].stops.any { it.poiId == s.poiId })) return p
        val day = p.days[d]
        // A full day still accepts a hotel when it already has one tonight, since that hotel lands
        // in backup.
        if (day.planned.size >= MAX && (!s.hotel || tonight(p, d) == null)) return p
        val item = s.copy(status = if ((s.hotel && tonight(p, d) != null) || day.planned.size >= MAX) "backup" else s.status)
        // Hotels go to the end; terminal stops default to just before tonight's hotel; others take
        // the cheapest detour slot.
        val index = when { item.hotel -> day.planned.size; atEnd -> endIndex(p, d); else -> bestIndex(p, d, item) }
        return p.patch(d) { day -> day.copy(
            stops = insertPlanned(day, item, index),
            free = false,
            stayAgain = if (item.hotel && item.status == "planned") false else day.stayAgain,
            officialKm = null,
            officialMinutes = null
        ) }
    }
    /**
     * k counts planned stops only: for [P0, B, P1], k=1 inserts before P1 and k=2 after it.
     * Non-planned stops are appended.
     */
    private fun insertPlanned(day: Trip40Day, s: Trip40Stop, k: Int): List<Trip40Stop> { if (s.status != "planned") return day.stops + s; val slots = day.stops.withIndex().filter { it.value.status == "planned" }; val at = slots.getOrNull(k)?.index ?: (day.stops.indexOfLast { it.status == "planned" }.let { if (it < 0) day.stops.size else it + 1 }); return day.stops.toMutableList().also { it.add(at, s) } }
    fun status(p: Trip40Plan, d: Int, id: String, planned: Boolean): Trip40Plan {
        val day = p.days[d]; val s = day.stops.firstOrNull { it.id == id } ?: return p
        if (planned && s.status != "planned" && day.planned.size >= MAX && (!s.hotel || tonight(p, d) == null)) return p
        // Promoting a hotel demotes the other planned hotels and puts this one last, replacing
        // tonight's lodging even on a full day.
        if (planned && s.hotel) {
            val stops = day.stops.filter { it.id != id }
                .map { if (it.hotel && it.status == "planned") it.copy(status = "backup") else it } + s.copy(status = "planned")
            return p.patch(d) { it.copy(stops = stops, stayAgain = false, officialKm = null, officialMinutes = null) }
        }
        val next = p.patch(d) { day -> day.copy(stops = day.stops.map { if (it.id == id) it.copy(status = if (planned) "planned" else "backup") else it }, officialKm = null, officialMinutes = null) }
        // Other promotions go through tidy, which may reorder the hotel and demote stops over MAX.
        return if (planned) tidy(next).plan else next
    }
    fun remove(p: Trip40Plan, d: Int, id: String): Trip40Plan = p.patch(d) { it.copy(stops = it.stops.filterNot { s -> s.id == id }, officialKm = null, officialMinutes = null) }
    /**
     * Swaps a stop with the one delta places away in planned order, writing into the full list so
     * backups keep their positions; moves that involve a hotel or leave the list are ignored.
     */
    fun moveBy(p: Trip40Plan, d: Int, id: String, delta: Int): Trip40Plan { val day = p.days[d]; val i = day.planned.indexOfFirst { it.id == id }; val j = i + delta; if (i < 0 || j !in day.planned.indices || day.planned[i].hotel || day.planned[j].hotel) return p; val a = day.stops.indexOf(day.planned[i]); val b = day.stops.indexOf(day.planned[j]); return p.patch(d) { day -> val list = day.stops.toMutableList(); list[a] = day.planned[j]; list[b] = day.planned[i]; day.copy(stops = list, officialKm = null, officialMinutes = null) } }
    /**
     * If the target day refuses the stop, the original plan is returned so the stop is not lost.
     */
    fun move(p: Trip40Plan, d: Int, id: String, to: Int): Trip40Plan { if (d == to) return p; val s = p.days[d].stops.firstOrNull { it.id == id } ?: return p; val a = remove(p, d, id); val b = add(a, to, s); return if (b != a) b else p }
    /**
     * Inserts a free day after d unless the blank quota is reached; a null quota means no limit.
     */
    fun extra(p: Trip40Plan, d: Int): Trip40Plan = p.blankQuota?.takeIf { p.days.size >= it }?.let { p } ?: p.copy(days = p.days.toMutableList().also { it.add(d + 1, Trip40Day(free = true)) })
    /**
     * The last remaining day cannot be deleted.
     */
    fun deleteDay(p: Trip40Plan, d: Int): Trip40Plan = if (p.days.size <= 1) p else p.copy(days = p.days.filterIndexed { i, _ -> i != d })
    /** Parses a single "a–b 月" range into the months it spans; any other digit in the text rejects it. */
    fun parseSeason(text: String): List<Int>? {
        // The lookbehind stops a match starting inside a longer number, and exactly one range must
        // appear.
        val range = Regex("(?<!\\d)(\\d{1,2})\\s*[–\\-~至]\\s*(\\d{1,2})\\s*月")
            .findAll(text).toList().singleOrNull() ?: return null
        if (text.removeRange(range.range).any(Char::isDigit)) return null
        val start = range.groupValues[1].toInt(); val end = range.groupValues[2].toInt()
        if (start !in 1..12 || end !in 1..12) return null
        val months = mutableListOf(start)
        // Wraps past December: 11–2 gives [11, 12, 1, 2]; equal ends give one month.
        while (months.last() != end && months.size < 12) months += months.last() % 12 + 1
        return months
    }
    /** Formats a one-day plan as its date and longer plans as start – end. */
    fun dateRange(p: Trip40Plan): String? = dateRange(p.startDate, p.days.size)
    private fun prettyDate(date: LocalDate): String = "${date.monthValue} 月 ${date.dayOfMonth} 日"
    fun dateRange(date: LocalDate?, count: Int): String? {
        if (date == null || count < 1) return null
        // With count 3 the second date is two days after the start.
        return if (count == 1) prettyDate(date) else "${prettyDate(date)} – ${prettyDate(date.plusDays(count - 1L))}"
    }
    fun navTarget(p: Trip40Plan, editing: Int?, today: LocalDate): Pair<Int, String> {
        // Days elapsed since the start count only while inside the trip, so dates before the start
        // or after the end fall through.
        val started = p.startDate?.let { java.time.temporal.ChronoUnit.DAYS.between(it, today).toInt() }
            ?.takeIf { it in p.days.indices }
        if (started != null) return started to "导航今天（第 ${started + 1} 天）"
        return editing?.let { it to "导航这一天" } ?: (0 to "导航第 1 天")
    }

    fun quotaMessage(p: Trip40Plan): String? = p.blankQuota?.let { "自己拼的行程最多 $it 天" }
    /**
     * No quota means days can always be added.
     */
    fun canAddDay(p: Trip40Plan): Boolean = p.blankQuota?.let { p.days.size < it } ?: true
    fun mergeNext(p: Trip40Plan, d: Int): Trip40Plan =
        if (d >= p.days.lastIndex) p else tidy(p.copy(days = p.days.take(d) + Trip40Adjust.merge(p.days.subList(d, d + 2)) + p.days.drop(d + 2))).plan
    fun placement(p: Trip40Plan, d: Int, s: Trip40Stop, end: Boolean): String {
        if (s.hotel) return if (tonight(p, d) != null) "这一天已有今晚住处，新的住宿会放进备选" else "成为今晚住处，排在这一天最后"
        val planned = p.days[d].planned
        // Uses the same slot choice as add, so the preview matches where the stop lands.
        val k = if (end) endIndex(p, d) else bestIndex(p, d, s)
        val a = planned.getOrNull(k - 1) ?: origin(p, d)?.second; val b = planned.getOrNull(k)
        return if (end) "${tonight(p, d)?.let{"今晚住处「${it.name}」之前，"} ?: "这一天最后一站，"}${a?.let{"接在「${it.name}」后面"} ?: "作为第一个点"}"
        else "会插在「${a?.name?:"起点"}」和「${b?.name?:"终点"}」之间，大约多开 ${round(detour(a,s,b)*1.55).toInt()} 公里"
    }
    fun nearbyHotels(p: Trip40Plan, d: Int, stops: List<Trip40Stop>): List<Trip40Stop> {
        // Anchors on the last planned non-hotel stop, falling back to the origin.
        val start = p.days[d].planned.lastOrNull{!it.hotel} ?: origin(p,d)?.second ?: return emptyList()
        // Keeps hotels within 80 km straight-line, one per poiId, nearest first.
        return stops.filter { it.hotel && it.coordinateValid && hav(start,it)<=80 }.distinctBy(Trip40Stop::poiId).sortedBy { hav(start,it) }
    }
    /**
     * Needs both a 20 km saving and 15 percent: 100 → 82 fails the first, while 200 → 170 passes
     * both.
     */
    fun worthReorder(now: Double, after: Double): Boolean = now - after >= 20 && (now - after) / now >= 0.15
}
