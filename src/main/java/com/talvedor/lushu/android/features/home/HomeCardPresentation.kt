/*
 * Turns a home route item and the viewer's membership state into card text: up to three display
 * tags, a price line in plain and styled form, a lead badge kind and a compact days-and-distance
 * label. The price row kind is the single decision point, and both price lines are derived from
 * it. The badge follows the same order of checks: free route first, then known identity, then
 * active membership.
 */
package com.talvedor.lushu.android.features.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

const val HOME_UNLOCKED_LABEL = "已解锁"

const val FEATURED_CARD_TAG_LIMIT = 3

private const val MEMBER_FREE_PHRASE = "会员免费"

private const val SEASON_TAG_GROUP_CODE = "season"

/**
 * Skips the season tag group and trims every name. It drops blank names and any that equal the
 * trimmed region, removes duplicates after trimming, and keeps the first three in group order;
 * e.g. names " Coast", "Coast", "Hike" with region "Hike" give ["Coast"].
 */
fun featuredCardTags(route: HomeRouteItem): List<String> {
    val regionName = route.region?.trim().orEmpty()
    return route.tagGroups
        .filterNot { it.groupCode == SEASON_TAG_GROUP_CODE }
        .flatMap { it.tags }
        .map { it.tagName.trim() }
        .filter { it.isNotEmpty() && it != regionName }
        .distinct()
        .take(FEATURED_CARD_TAG_LIMIT)
}

fun featuredCardHasTags(route: HomeRouteItem): Boolean =
    featuredCardTags(route).isNotEmpty()

/**
 * Order matters: a free route reads as Free even when identity is unknown, and unknown identity
 * hides pricing before the active-member check. A blank price text yields Unknown only for known,
 * non-active membership.
 */
fun homeRoutePriceRowKind(
    route: HomeRouteItem,
    membership: HomeMembershipState,
): HomeRoutePriceRowKind = when {
    route.isFree -> HomeRoutePriceRowKind.Free
    !membership.isIdentityKnown() -> HomeRoutePriceRowKind.Hidden
    membership == HomeMembershipState.Active -> HomeRoutePriceRowKind.Unlocked
    route.priceText.isBlank() -> HomeRoutePriceRowKind.Unknown
    else -> HomeRoutePriceRowKind.Priced
}

fun homeRoutePriceLine(
    route: HomeRouteItem,
    membership: HomeMembershipState,
): String = when (homeRoutePriceRowKind(route, membership)) {
    HomeRoutePriceRowKind.Free -> "免费线路"
    HomeRoutePriceRowKind.Unlocked -> HOME_UNLOCKED_LABEL
    HomeRoutePriceRowKind.Priced -> "单条 ${route.priceText} · $MEMBER_FREE_PHRASE"
    HomeRoutePriceRowKind.Unknown -> "价格以详情页为准"
    HomeRoutePriceRowKind.Hidden -> ""
}

fun homeLeadBadgeKind(
    route: HomeRouteItem,
    membership: HomeMembershipState,
): HomeLeadBadgeKind = when {
    route.isFree -> HomeLeadBadgeKind.None
    !membership.isIdentityKnown() -> HomeLeadBadgeKind.None
    membership == HomeMembershipState.Active -> HomeLeadBadgeKind.Unlocked
    else -> HomeLeadBadgeKind.Vip
}

/**
 * Unlocked lines are bold in the unlocked color. Every other kind uses the base color, with only
 * the first occurrence of MEMBER_FREE_PHRASE recoloured in the accent, and Hidden appends an empty
 * string.
 */
fun homeRoutePriceLineAnnotated(
    route: HomeRouteItem,
    membership: HomeMembershipState,
    baseColor: Color,
    accentColor: Color,
    unlockedColor: Color,
): AnnotatedString = buildAnnotatedString {
    val line = homeRoutePriceLine(route, membership)
    when (homeRoutePriceRowKind(route, membership)) {
        HomeRoutePriceRowKind.Unlocked -> withStyle(
            SpanStyle(color = unlockedColor, fontWeight = FontWeight.Bold),
        ) { append(line) }
        else -> withStyle(SpanStyle(color = baseColor)) {
            val idx = line.indexOf(MEMBER_FREE_PHRASE)
            if (idx >= 0) {
                append(line.substring(0, idx))
                withStyle(SpanStyle(color = accentColor)) { append(MEMBER_FREE_PHRASE) }
                append(line.substring(idx + MEMBER_FREE_PHRASE.length))
            } else {
                append(line)
            }
        }
    }
}

/**
 * Values of 100 km and above are rounded to whole kilometres; below that, the value is rounded to
 * tenths and a zero tenth is dropped. E.g. 12340 m gives "12.3", 5000 m gives "5", 99960 m rounds
 * up to "100", and 150600 m gives "151".
 */
fun homeCompactDistanceKm(distanceMeters: Long): String {
    val km = distanceMeters / 1000.0
    if (km >= 100.0) return Math.round(km).toString()
    val kmTenths = Math.round(km * 10.0)
    val tenth = kmTenths % 10L
    val whole = kmTenths / 10L
    return if (tenth == 0L) whole.toString() else "$whole.$tenth"
}

fun homeRecommendCardMetricsLabel(route: HomeRouteItem): String? {
    // Metrics count only when they belong to this route, and a missing or non-positive day count
    // or distance yields no label.
    val m = route.metrics?.takeIf { it.routeId == route.id } ?: return null
    if (m.dayCount <= 0 || m.distanceMeters <= 0) return null
    return "${m.dayCount}天 · ${homeCompactDistanceKm(m.distanceMeters.toLong())}公里"
}
