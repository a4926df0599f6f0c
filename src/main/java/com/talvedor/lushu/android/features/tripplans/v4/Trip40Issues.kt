/*
 * Builds the list of per-day problems and suggestions for a trip plan and condenses it into a
 * one-line status. For each day, list adds issues in a fixed order: a routing-failure issue, a
 * bad-coordinate stop, too many stops or a routing warning, a long gap or tiring drive, a missing
 * hotel, a season issue, and a better-order tip. Each issue has a level of "block", "warn" or
 * "tip". summary calls list, drops dismissed issues and returns the first message that applies.
 */
package com.talvedor.lushu.android.features.tripplans.v4

import java.security.MessageDigest

object Trip40Issues {
  /**
   * Lowercase hex SHA-256 of the day's saved-routing signature, so the order tip carries a
   * 64-character key tied to that day's routing inputs.
   */
  fun orderInputKey(p: Trip40Plan, d: Int): String =
    MessageDigest.getInstance("SHA-256")
      .digest(Trip40SavedRouting.signature(p, d).toString().toByteArray())
      .joinToString("") { "%02x".format(it) }

  /**
   * True when the day has no origin. Otherwise both days need sources, any source summaries must
   * all carry routeId and dayNumber and share exactly one routeId, and both first official stops
   * must name the same non-null route. Sources must also continue: if the earlier day's last
   * source is 4, a current first source of 4 or 5 passes and 6 fails.
   */
  fun officialNeighbors(p: Trip40Plan, d: Int): Boolean {
    val origin = Trip40Rules.origin(p, d) ?: return true
    val before = p.days[origin.first]
    val current = p.days[d]
    if (before.sources.isEmpty() || current.sources.isEmpty()) return false
    val summaries = before.sourceSummaries + current.sourceSummaries
    if (summaries.isNotEmpty()) {
      if (
        summaries.any { it.routeId == null || it.dayNumber == null } ||
        summaries.mapNotNull { it.routeId }.distinct().size != 1
      ) {
        return false
      }
    }
    val beforeRoute = before.stops.firstOrNull { it.official }?.route
    val currentRoute = current.stops.firstOrNull { it.official }?.route
    return beforeRoute != null &&
      beforeRoute == currentRoute &&
      (current.sources.first() == before.sources.last() + 1 || current.sources.first() == before.sources.last())
  }

  fun list(
    p: Trip40Plan,
    failures: Map<String, String> = emptyMap(),
    real: Map<String, Trip40Drive> = emptyMap(),
    seasons: Map<String, Trip40SeasonInfo> = emptyMap(),
    failureContexts: Map<String, Trip40RoutingFailure> = emptyMap(),
  ): List<Trip40Issue> {
    val out = mutableListOf<Trip40Issue>()
    p.days.forEachIndexed { i, day ->
      val n = i + 1
      val c = day.planned.size
      val st = failures[day.id]
      val dayText = "第 $n 天"
      val failureIssue = failureContexts[day.id]?.issue(p, i)
      failureIssue?.let(out::add)
      // Only the first invalid or non-navigable stop is reported, and a stop already named by the
      // failure issue is skipped so it is not flagged twice.
      day.planned
        .firstOrNull { (!it.coordinateValid || !it.navigationEnabled) && it.id != failureIssue?.stopId }
        ?.let {
          out +=
            Trip40Issue(
              i,
              "coordinate",
              "block",
              "$dayText 的「${it.name}」位置待确认，请先查看这个点",
              stopId = it.id,
            )
        }
      // More than 18 stops blocks the day and suppresses the routing warning; that warning also
      // appears only when no failure-context issue was added.
      if (c > 18) {
        out +=
          Trip40Issue(i, "over", "block", "$dayText 有 $c 个点，导航一次最多带18个")
      } else if (st != null && failureIssue == null) {
        out +=
          Trip40Issue(
            i,
            "routing",
            "warn",
            when (st) {
              "offline" -> "$dayText 的路线还没算：现在没有网络，联网后会自动重算"
              "unknown" -> "$dayText 的计算结果待确认"
              "inprogress" -> "$dayText 的原次计算仍在处理中"
              "coordinate" -> "$dayText 有地点的坐标暂时无法用于算路，请检查位置；尚未定位到具体点"
              "stale" -> "$dayText 已更新，请重新读取云端后计算"
              "limited" -> "$dayText 暂时不能再算路线，请稍后重试"
              "provider" -> "$dayText 的路线暂未算出，暂时无法确认原因。行程里的点已保留。"
              else -> "$dayText 暂未算出路线，已保存的地点仍保留"
            },
          )
      }
      val d = Trip40Rules.drive(p, i, real)
      // gap and tired are exclusive: a connection above 240 wins unless the days are official
      // neighbours, and tired is checked only otherwise.
      if (
        c <= 18 &&
        st == null &&
        d.connection > 240.0 &&
        !officialNeighbors(p, i)
      ) {
        out +=
          Trip40Issue(
            i,
            "gap",
            "warn",
            "从前一晚住处到 $dayText 第一个点约${Trip40Rules.fmtMinutes(d.connection)}",
          )
      } else if (c <= 18 && st == null && Trip40Rules.tired(d.minutes)) {
        out += Trip40Issue(i, "tired", "warn", "$dayText 要开约${Trip40Rules.fmtMinutes(d.minutes)}，偏累")
      }
      if (Trip40Rules.missingHotel(p, i)) out += Trip40Issue(i, "nohotel", "warn", "$dayText 今晚住哪还没定")
      Trip40Seasons.issue(p, i, seasons)?.let(out::add)
      // The saving in kilometres is truncated by toInt, so 12.9 shows as 12.
      if (c <= 18) {
        Trip40Adjust.betterOrder(p, i)?.let {
          out +=
            Trip40Issue(
              i,
              "order",
              "tip",
              "$dayText 排顺能少开约 ${it.second.toInt()} 公里",
              inputKey = orderInputKey(p, i),
            )
        }
      }
    }
    return out
  }

  fun summary(
    p: Trip40Plan,
    failed: Map<String, String> = emptyMap(),
    real: Map<String, Trip40Drive> = emptyMap(),
    computing: Set<String> = emptySet(),
    dismissed: Set<String> = emptySet(),
    seasons: Map<String, Trip40SeasonInfo> = emptyMap(),
  ): String {
    if (p.days.all { it.stops.isEmpty() }) return "还没有安排"
    val issues = list(p, failed, real, seasons).filterNot { it.dismissKey(p) in dismissed }
    // Counts days, not issues: two blocks on day 1 and one on day 3 give "2 天需要处理".
    val blocks = issues.filter { it.level == "block" }.map(Trip40Issue::day).distinct().size
    if (blocks > 0) return "$blocks 天需要处理"
    // With 5 days and 2 still computing this shows 3/5.
    if (computing.isNotEmpty()) return "正在算路线 ${p.days.size - computing.size}/${p.days.size}"
    // Only days that need a drive count: more than one planned stop, or one stop plus an origin. A
    // missing, estimated or non-finite result on any of them means the routes are still estimates.
    val hasEstimatedDrive =
      p.days
        .filterIndexed { index, day ->
          day.planned.size > 1 || day.planned.isNotEmpty() && Trip40Rules.origin(p, index) != null
        }
        .any { day ->
          val info = real[day.id]
          info == null || info.estimated || !info.km.isFinite() || !info.minutes.isFinite()
        }
    if (hasEstimatedDrive) {
      val warnings = issues.count { it.level == "warn" }
      return "路线先按估算 · $warnings 条提醒"
    }
    val warnings = issues.count { it.level == "warn" }
    val tips = issues.count { it.level == "tip" }
    // With no issues the suffix is empty, so no zero counts are shown.
    val rest = if (issues.isEmpty()) "" else " · $warnings 条提醒 · $tips 条建议"
    return "都算好了，可以出发$rest"
  }
}
