/*
 * Parses free-text drive durations made of hour and minute tokens into total minutes, and turns
 * minutes into a rounded approximate label. normalizeDriveDurationText chains the two steps. It
 * parses first, then relabels, and returns the trimmed input unchanged when parsing fails.
 */
package com.talvedor.lushu.android.features.routedetail

import kotlin.math.roundToInt

/**
 * 把 "约3个小时" / "2小时30分钟" 之类的时长统一重写为近似语 "约 N 分钟 / 约 2h / 约 2.5h"。
 */

private val HOUR_TOKEN = Regex("""\d+(?:\.\d+)?\s*个?\s*(?:小时|h|H)""")
/**
 * The negative lookahead stops a lone m or M from matching the start of a longer Latin word.
 */
private val MINUTE_TOKEN = Regex("""\d+(?:\.\d+)?\s*(?:分钟|分|min|m|M)(?![A-Za-z])""")
private val NUMBER_PART = Regex("""\d+(?:\.\d+)?""")
private val FILLER = Regex("""[约大≈~\s]""")

fun approxDriveDurationLabel(totalMinutes: Double): String {
    if (!totalMinutes.isFinite() || totalMinutes <= 0) return ""
    val mins = totalMinutes.roundToInt()
    if (mins < 60) return "约 ${maxOf(1, mins)} 分钟"
    // Rounds to the nearest half hour: 150 minutes gives 5 halves and shows 约 2.5h, while 165
    // gives 5.5, which roundToInt turns into 6 and shows as 约 3h.
    val halfHours = (mins / 30.0).roundToInt()
    val h = halfHours / 2
    return if (halfHours % 2 == 0) "约 ${h}h" else "约 ${h}.5h"
}

fun parseDriveDurationMinutes(text: String): Double? {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return null
    val hMatch = HOUR_TOKEN.find(trimmed)
    val mMatch = MINUTE_TOKEN.find(trimmed)
    if (hMatch == null && mMatch == null) return null

    // Any text left after removing tokens and filler rejects the whole string, so mixed prose
    // returns null instead of a partial value.
    var residue = trimmed
    residue = HOUR_TOKEN.replace(residue, "")
    residue = MINUTE_TOKEN.replace(residue, "")
    residue = FILLER.replace(residue, "")
    if (residue.isNotEmpty()) return null

    // Only the first hour token and the first minute token are counted.
    val hours = hMatch?.value?.let { NUMBER_PART.find(it)?.value?.toDoubleOrNull() } ?: 0.0
    val minutes = mMatch?.value?.let { NUMBER_PART.find(it)?.value?.toDoubleOrNull() } ?: 0.0
    val total = hours * 60.0 + minutes
    return total.takeIf { it.isFinite() && it > 0 }
}

fun normalizeDriveDurationText(raw: String?): String {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return ""
    val minutes = parseDriveDurationMinutes(trimmed) ?: return trimmed
    val display = approxDriveDurationLabel(minutes)
    return display.ifEmpty { trimmed }
}
