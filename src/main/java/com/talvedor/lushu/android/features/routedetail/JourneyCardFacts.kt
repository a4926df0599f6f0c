/*
 * Pulls distance and drive duration out of a day's free-text description and builds a card's
 * narrative plus a one-line travel summary. journeyCardTravelInfo prefers the day's own mileage
 * and duration fields and falls back to values parsed from the description. It hides the
 * description when the description holds nothing but those facts.
 */
package com.talvedor.lushu.android.features.routedetail

private val DESCRIPTION_DISTANCE = Regex("(?:公里数|行驶里程|里程)\\s*[:：]?\\s*约?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:km|公里)", RegexOption.IGNORE_CASE)
private val DESCRIPTION_DURATION = Regex("(?:驾车时长|行车时长|时长)\\s*[:：]?\\s*约?\\s*((?:\\d+(?:\\.\\d+)?\\s*小时(?:\\s*\\d+\\s*分钟?)?)|(?:\\d+\\s*分钟))")
private val DESCRIPTION_SUGGESTED_PLAY = Regex("建议游玩(?:时间|时长)?\\s*[:：]?\\s*约?\\s*\\d+(?:\\.\\d+)?(?:\\s*[-~～—–至到]\\s*\\d+(?:\\.\\d+)?)?\\s*(?:天|小时|h)(?:\\s*\\d+\\s*分钟?)?", RegexOption.IGNORE_CASE)
private val FACT_SEPARATORS = Regex("""[\s,，;；、.。:：·|/]+""")

fun journeyDescriptionFacts(description: String): JourneyDescriptionFacts {
    val trimmed = description.trim()
    if (trimmed.isEmpty()) return JourneyDescriptionFacts(null, null, false)
    val distanceMatch = DESCRIPTION_DISTANCE.find(trimmed)
    val durationMatch = DESCRIPTION_DURATION.find(trimmed)
    val distanceKm = distanceMatch?.groupValues?.get(1)?.toDoubleOrNull()?.takeIf { it > 0 }
    val durationMinutes = durationMatch?.groupValues?.get(1)?.let(::parseDriveDurationMinutes)
    // Removes every recognised fact, including suggested play time, and then all separators;
    // onlyFacts is true only if a distance or duration matched and nothing else is left.
    var residue = trimmed
    residue = DESCRIPTION_DISTANCE.replace(residue, "")
    residue = DESCRIPTION_DURATION.replace(residue, "")
    residue = DESCRIPTION_SUGGESTED_PLAY.replace(residue, "")
    residue = FACT_SEPARATORS.replace(residue, "")
    return JourneyDescriptionFacts(distanceKm, durationMinutes, (distanceMatch != null || durationMatch != null) && residue.isEmpty())
}

/**
 * Drops the fraction for whole numbers, so 12.0 becomes 12 km while 12.5 stays 12.5 km.
 */
private fun formatDescriptionKm(distanceKm: Double): String =
    if (distanceKm % 1.0 == 0.0) "${distanceKm.toInt()} km" else "$distanceKm km"

fun journeyCardTravelInfo(day: JourneyDayItem): JourneyCardTravelInfo {
    val facts = journeyDescriptionFacts(day.description)
    val distanceText = day.mileageText.trim().ifEmpty {
        facts.distanceKm?.let { formatDescriptionKm(it) } ?: ""
    }
    val drivingText = normalizeDriveDurationText(day.drivingDurationText).ifEmpty {
        facts.durationMinutes?.let { approxDriveDurationLabel(it) } ?: ""
    }
    val driveLine = drivingText.takeIf { it.isNotEmpty() }?.let { "驾车 $it" }
    // Joins only the non-empty parts with a middle dot, for example 120 km · 驾车 约 2h, or just one
    // part when the other is empty.
    val travelLine = listOf(distanceText, driveLine.orEmpty()).filter { it.isNotEmpty() }.joinToString(" · ")
    val narrative = if (facts.onlyFacts) "" else day.description.trim()
    return JourneyCardTravelInfo(narrative, travelLine)
}
