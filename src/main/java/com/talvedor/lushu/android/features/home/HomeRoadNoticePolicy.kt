/*
 * Builds a capped list of home road notices from road-condition items and decides how they
 * display: rotating or static, the next index, the count link and the spoken text.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.features.roadconditions.RoadConditionItem

object HomeRoadNoticePolicy {
  const val MAX_NOTICES = 20
  const val DWELL_MS = 3_000L
  const val FLIP_MS = 300

  /**
   * Titles are trimmed before the empty check, so whitespace-only titles drop out, and the cap of
   * 20 counts only the items kept.
   */
  fun fromItems(items: List<RoadConditionItem>): List<HomeRoadNotice> =
    items.asSequence()
      .map {
        HomeRoadNotice(
          id = it.id.trim(),
          title = it.title.trim(),
        )
      }
      .filter { it.title.isNotEmpty() }
      .take(MAX_NOTICES)
      .toList()

  fun isStatic(count: Int, staticMode: Boolean): Boolean =
    count <= 1 || staticMode

  fun shouldAutoPlay(count: Int, staticMode: Boolean, pressed: Boolean): Boolean =
    !isStatic(count, staticMode) && !pressed

  /**
   * Wraps around: current 4 with count 5 gives 0, and a count of 0 or less gives 0.
   */
  fun nextIndex(current: Int, count: Int): Int {
    if (count <= 0) return 0
    return (current + 1) % count
  }

  fun countLabel(count: Int): String = "共 $count 条 ›"

  fun showCountLink(count: Int, staticMode: Boolean): Boolean =
    staticMode && count > 1

  fun accessibilityText(notices: List<HomeRoadNotice>, current: Int = 0): String {
    // An out-of-range current falls back to the first notice, and an empty list yields an empty
    // string.
    val notice = notices.getOrNull(current) ?: notices.firstOrNull() ?: return ""
    val base = "路况公告：${notice.title}"
    return if (notices.size > 1) "$base，共 ${notices.size} 条" else base
  }

  fun opensDetail(notice: HomeRoadNotice): Boolean = notice.id.isNotBlank()

  // Animations are considered off when the system animator duration scale is zero.
  fun staticModeFor(touchExplorationEnabled: Boolean, animatorDurationScale: Float): Boolean =
    touchExplorationEnabled || animatorDurationScale == 0f
}
