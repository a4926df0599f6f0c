package com.talvedor.lushu.android.features.routedetail.journey

import com.talvedor.lushu.android.features.home.HomeMembershipState
import java.util.Locale
import kotlin.math.max

internal fun journeyDayStatistics(day: JourneyDayPresentation): List<JourneyDayStatistic> {
    val result = mutableListOf<JourneyDayStatistic>()
    // Null or zero counts are omitted. Entries always come in the order free, paid, board, word.
    day.freePoiCount?.takeIf { it > 0 }?.let {
        result += JourneyDayStatistic(id = "free", title = "免费游玩点", value = it.toString())
    }
    day.paidPoiCount?.takeIf { it > 0 }?.let {
        result += JourneyDayStatistic(id = "paid", title = "门票景点", value = it.toString())
    }
    day.boardCount?.takeIf { it > 0 }?.let {
        result += JourneyDayStatistic(id = "board", title = "美食住宿", value = it.toString())
    }
    // Word counts below 5,000 are hidden; larger ones are shown in wan units.
    day.wordCount?.takeIf { it >= 5_000 }?.let {
        result += JourneyDayStatistic(id = "word", title = "游玩攻略字数", value = formatWordCount(it))
    }
    return result
}

internal fun formatWordCount(value: Int): String = when {
    // Exact multiples drop the decimal, so 20000 gives "2万" and 15000 gives "1.5万". Locale.US
    // keeps the dot separator.
    value >= 10_000 && value % 10_000 == 0 -> "${value / 10_000}万"
    value >= 10_000 -> "${String.format(Locale.US, "%.1f", value / 10_000.0)}万"
    else -> value.toString()
}

/**
 * Rounds to the nearest minute at 240 characters per minute, never below 1. Example: 360
 * characters gives 480 / 240 = 2, and 359 gives 479 / 240 = 1.
 */
internal fun estimatedNarrationMinutes(text: String): Int =
    max(1, (text.trim().length + 120) / 240)

/** Splits after common Chinese sentence endings / explicit newlines, keeping
 * the punctuation with its sentence. */
internal fun splitNarrationSentences(text: String): List<String> {
    val trimmed = text.trim()
    if (trimmed.isEmpty()) return emptyList()
    // Each match is a run of non-terminators plus at most one terminator, or a run of newlines
    // that trims away. Text made only of terminators matches nothing and falls back to itself.
    val pattern = Regex("[^。！？!?；;\\n]+[。！？!?；;]?|\\n+")
    return pattern.findAll(trimmed)
        .map { it.value.trim() }
        .filter(String::isNotEmpty)
        .toList()
        .ifEmpty { listOf(trimmed) }
}

/** An unlocked route always counts as member. Otherwise a signed-in account
 * maps by its membership state, and an unknown state stays Unknown. */
internal fun journeyHotelMemberState(
    routeMembershipUnlocked: Boolean,
    isSignedIn: Boolean,
    account: HomeMembershipState?,
): JourneyHotelMemberState = when {
    routeMembershipUnlocked -> JourneyHotelMemberState.Member
    !isSignedIn -> JourneyHotelMemberState.NonMember
    account == HomeMembershipState.Active ||
        account == HomeMembershipState.ActiveLimited -> JourneyHotelMemberState.Member
    account == HomeMembershipState.Inactive -> JourneyHotelMemberState.NonMember
    else -> JourneyHotelMemberState.Unknown
}
