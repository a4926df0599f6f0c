/*
 * Rebalances a trip plan's days. It merges or splits days to reach a requested day count, counts
 * the fewest days a run of drive times needs, appends an official day, and proposes or applies a
 * shorter stop order within one day. adjust is the main path: it cuts the plan to a day range,
 * uses partition and merge when there are too many days, then calls split or Trip40Rules.extra
 * until the count matches. Drive times, tiredness, distances and tidying all come from
 * Trip40Rules.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import kotlin.math.abs

object Trip40Adjust {
  /**
   * Caps the day count at the plan's blank quota and at 1,000 when creating or 10,000 otherwise; a
   * null quota leaves only the fixed cap.
   */
  fun maxTarget(p: Trip40Plan, creating: Boolean = false): Int =
    minOf(p.blankQuota ?: Int.MAX_VALUE, if (creating) 1_000 else 10_000)

  /**
   * Splits per-day drive minutes into target contiguous, non-empty ranges by dynamic programming
   * over prefix sums. Example: [60, 60, 120] with target 2 gives 0..1 and 2..2, because a longest
   * day of 120 beats 180.
   */
  fun partition(minutes: List<Double>, target: Int, checkpoint: () -> Unit = {}): List<IntRange> {
    if (minutes.isEmpty()) return emptyList()
    // The target is clamped to 1..size, so zero or an oversized target does not fail here.
    val days = target.coerceIn(1, minutes.size)
    require(minutes.all { it.isFinite() && it >= 0 })
    if (days == minutes.size) return minutes.indices.map { it..it }
    if (days == 1) return listOf(minutes.indices)
    // The tables hold size times (days + 1) cells, and this bound limits their memory and the
    // loop's work.
    require(minutes.size.toLong() * (days + 1) <= 2_000_000) { "Adjustment exceeds local calculation capacity" }
    val prefix = DoubleArray(minutes.size + 1)
    minutes.forEachIndexed { index, value -> prefix[index + 1] = prefix[index] + value }
    // Cost compared in order: longest day, tiring multi-stop days, sum of squared day lengths.
    val inf = doubleArrayOf(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)
    // dp[day][end] holds the best cost of covering the first end entries in exactly day days, and
    // split records where that last day began.
    val dp = Array(days + 1) { Array(minutes.size + 1) { inf } }
    val split = Array(days + 1) { IntArray(minutes.size + 1) }
    dp[0][0] = doubleArrayOf(0.0, 0.0, 0.0)
    for (day in 1..days) {
      for (end in day..minutes.size) {
        checkpoint()
        // start begins at day - 1 so every earlier day keeps at least one entry; unreachable
        // states stay infinite and are skipped.
        for (start in day - 1 until end) {
          val previous = dp[day - 1][start]
          if (!previous[0].isFinite()) continue
          val span = prefix[end] - prefix[start]
          val candidate = doubleArrayOf(
            maxOf(previous[0], span),
            previous[1] + if (end - start > 1 && Trip40Rules.tired(span)) 1 else 0,
            previous[2] + span * span,
          )
          // A tie is not strictly less, so it keeps the earliest start found.
          if (candidate.less(dp[day][end])) { dp[day][end] = candidate; split[day][end] = start }
        }
      }
    }
    val result = mutableListOf<IntRange>()
    var end = minutes.size
    // Walks back from the full length through split, rebuilding the ranges from the last day to
    // the first.
    for (day in days downTo 1) { val start = split[day][end]; result.add(0, start until end); end = start }
    return result
  }

  /**
   * Compares cost arrays lexicographically with a 1e-9 tolerance, so rounding does not make equal
   * costs differ; equal arrays give false.
   */
  private fun DoubleArray.less(other: DoubleArray): Boolean {
    for (index in indices) {
      if (this[index] < other[index] - 1e-9) return true
      if (this[index] > other[index] + 1e-9) return false
    }
    return false
  }

  /**
   * Counts days greedily: each value joins the current day, and once the running total is tired,
   * that value starts a new day instead. An empty list gives 0, and a single tiring value still
   * counts as one day.
   */
  fun minimumDays(minutes: List<Double>): Int {
    require(minutes.all { it.isFinite() && it >= 0 })
    var days = 0; var accumulated = 0.0; var active = false
    for (value in minutes) {
      if (active) accumulated += value
      if (!active || Trip40Rules.tired(accumulated)) { days++; accumulated = value; active = true }
    }
    return days
  }

  /**
   * Combines consecutive days into one. Planned hotel stops on every day but the last become
   * backup. The title joins the first title's start and the last title's end, and is empty if
   * either is empty. The season is kept only if all days agree, and official distance and time are
   * summed only when every day has them.
   */
  fun merge(days: List<Trip40Day>): Trip40Day {
    require(days.isNotEmpty())
    if (days.size == 1) return days.first()
    val first = days.first().title.substringBefore('→').removeSuffix("一日").trim()
    val last = days.last().title.substringAfterLast('→').removeSuffix("一日").trim()
    val seasons = days.map { it.season }.distinct()
    return Trip40Day(
      stops = days.flatMapIndexed { index, day -> day.stops.map { stop -> if (index < days.lastIndex && stop.hotel && stop.status == "planned") stop.copy(status = "backup") else stop } },
      sources = days.flatMap { it.sources }, guides = days.flatMap { it.guides }, title = if (first.isEmpty() || last.isEmpty()) "" else if (first == last) first else "$first → $last", season = seasons.singleOrNull(),
      officialKm = if (days.any { it.officialKm == null }) null else days.sumOf { it.officialKm!! },
      officialMinutes = if (days.any { it.officialMinutes == null }) null else days.sumOf { it.officialMinutes!! },
      sourceRefs = days.flatMap { it.sourceRefs }.distinct(),
      sourceSummaries = days.flatMap { it.sourceSummaries }.distinct(),
    )
  }

  /**
   * Cuts one day after the planned stop that best balances driving: score weighs the legs before
   * the cut plus the drive from the origin against the legs after it. Example: legs [30, 60, 30]
   * with no origin score 120, 60 and 60, so the first minimum, position 1, wins. The plan comes
   * back unchanged with fewer than two planned stops or a full quota.
   */
  fun split(p: Trip40Plan, d: Int): Trip40Plan {
    val day = p.days[d]; val planned = day.planned
    if (planned.size < 2 || (p.blankQuota?.let { p.days.size >= it } == true)) return p
    val origin = Trip40Rules.origin(p, d)?.second
    val legs = planned.zipWithNext { left, right -> Trip40Rules.estimate(left, right).minutes }
    val ending = origin?.let { Trip40Rules.estimate(it, planned.first()).minutes } ?: 0.0
    fun score(position: Int) = abs(legs.take(position).sum() + ending - legs.drop(position).sum())
    val boundary = (0 until planned.lastIndex).minByOrNull(::score) ?: 0
    // The cut is made in the full stops list, so unplanned stops stay beside their planned
    // neighbours.
    val cut = day.stops.indexOf(planned[boundary]) + 1
    // The first half keeps its other fields but loses its title and official figures. The second
    // half copies sources, season and source refs.
    val first = day.copy(title = "", stops = day.stops.take(cut), officialKm = null, officialMinutes = null)
    val second = Trip40Day(stops = day.stops.drop(cut), sources = day.sources, season = day.season, sourceRefs = day.sourceRefs, sourceSummaries = day.sourceSummaries)
    return Trip40Rules.tidy(p.copy(days = p.days.take(d) + listOf(first, second) + p.days.drop(d + 1))).plan
  }

  /**
   * Works only on the days from..to, so the returned preview holds just that slice.
   */
  fun adjust(p: Trip40Plan, target: Int, from: Int = 0, to: Int = p.days.lastIndex, checkpoint: () -> Unit = {}): Trip40Preview {
    require(from in p.days.indices && from <= to && to <= p.days.lastIndex)
    require(target in 1..maxTarget(p)); require(p.blankQuota?.let { target <= it } != false)
    var selected = p.copy(days = p.days.subList(from, to + 1))
    val before = selected.days.indices.map { Trip40Rules.drive(selected, it).minutes }
    val actions = mutableListOf<Pair<String, Int>>()
    if (target < selected.days.size) selected = selected.copy(days = partition(before, target, checkpoint).map { span -> merge(selected.days.slice(span)) })
    while (selected.days.size < target) {
      checkpoint()
      // Prefers splitting the longest tiring day that has at least three planned stops. Otherwise
      // it adds a free day after the busiest non-free day not already followed by a free one,
      // falling back to day 0.
      val candidate = selected.days.indices.filter { selected.days[it].planned.size >= 3 && Trip40Rules.tired(Trip40Rules.drive(selected, it).minutes) }.maxByOrNull { Trip40Rules.drive(selected, it).minutes }
      if (candidate != null) { selected = split(selected, candidate); actions.add("split" to candidate) }
      else {
        val day = selected.days.indices.filter { !selected.days[it].free && selected.days.getOrNull(it + 1)?.free != true }.maxByOrNull { selected.days[it].planned.size } ?: 0
        // A split action records the split day's index, and a free action records the position
        // just after the chosen day.
        selected = Trip40Rules.extra(selected, day); actions.add("free" to day + 1)
      }
    }
    return Trip40Rules.tidy(selected).copy(added = actions)
  }

  /**
   * Appends the day with stops removed whose POI already appears in the plan, or replaces an
   * initial blank placeholder with it. Returns the plan and the number of stops dropped. A full
   * quota with no placeholder returns the plan unchanged and 0.
   */
  fun addOfficialDay(p: Trip40Plan, day: Trip40Day): Pair<Trip40Plan, Int> {
    if (p.blankQuota != null && p.days.size >= p.blankQuota && !p.hasInitialBlankPlaceholder()) return p to 0
    val used = p.days.flatMap { it.stops }.map { it.poiId }.toSet()
    val added = day.copy(stops = day.stops.filter { it.poiId !in used })
    return Trip40Rules.tidy(p.copy(days = if (p.hasInitialBlankPlaceholder()) listOf(added) else p.days + added)).plan to (day.stops.size - added.stops.size)
  }

  /**
   * Proposes a shorter order for a day's middle stops. The first planned stop stays fixed as
   * entry, and tonight's stop, or else the last planned stop, stays fixed as exit. Distance runs
   * from the origin through entry, the middle and exit. Returns null with fewer than two movable
   * stops or when the gain is not worth a reorder.
   */
  fun betterOrder(p: Trip40Plan, d: Int): Pair<List<String>, Double>? {
    val day = p.days[d]; val planned = day.planned; val tonight = Trip40Rules.tonight(p, d); val origin = Trip40Rules.origin(p, d)?.second
    val middle = planned.filterNot { it.id == tonight?.id }.toMutableList(); val entry = middle.removeFirstOrNull(); val exit = tonight ?: middle.removeLastOrNull()
    if (middle.size < 2) return null
    fun distance(items: List<Trip40Stop>) = listOfNotNull(origin, entry).plus(items).plus(listOfNotNull(exit)).zipWithNext { a, b -> Trip40Rules.hav(a, b) }.sum()
    val original = distance(middle)
    // Nearest-neighbour ordering, then improved by 2-opt reversals.
    val remaining = middle.toMutableList(); var current = entry ?: remaining.first()
    var best = mutableListOf<Trip40Stop>(); var changed = true
    while (remaining.isNotEmpty()) { current = remaining.minBy { Trip40Rules.hav(current, it) }; best.add(current); remaining.remove(current) }
    // Each pass tries reversing every sublist and keeps a reversal only if it shortens the route
    // by more than 1e-6, repeating until a pass changes nothing.
    while (changed) { changed = false; for (left in 0 until best.lastIndex) for (right in left + 1..best.lastIndex) { val candidate = best.take(left).plus(best.subList(left, right + 1).reversed()).plus(best.drop(right + 1)).toMutableList(); if (distance(candidate) < distance(best) - 1e-6) { best = candidate; changed = true } } }
    val improved = distance(best)
    if (!Trip40Rules.worthReorder(original * 1.55, improved * 1.55)) return null
    // Tonight's stop is left out of the ids because it is not moved.
    return listOfNotNull(entry?.id).plus(best.map { it.id }).plus(if (tonight == null) listOfNotNull(exit?.id) else emptyList()) to (original - improved) * 1.55
  }

  /**
   * Refills the planned stops whose ids are listed, in the given order, and leaves other stops in
   * place. Duplicate or unknown ids return the plan unchanged. Official figures are cleared
   * because the route changes.
   */
  fun applyOrder(p: Trip40Plan, d: Int, ids: List<String>): Trip40Plan {
    val current = p.days[d].stops; val byId = current.associateBy { it.id }
    if (ids.distinct().size != ids.size || !ids.all(byId::containsKey)) return p
    val order = ids.map(byId::getValue); var index = 0
    return p.patch(d) { day -> day.copy(stops = day.stops.map { if (it.status == "planned" && it.id in ids) order[index++] else it }, officialKm = null, officialMinutes = null) }
  }
}
