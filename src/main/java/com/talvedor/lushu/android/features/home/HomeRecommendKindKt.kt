/*
 * Classifies listing JSON into a kind and a positive id, then sends clicks to the callback for
 * each item's kind; the id lookup needs the kind first.
 */
package com.talvedor.lushu.android.features.home

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement

/** Maps a home page listing to its kind from the `type` or `productType` field. */
internal fun homeRecommendKind(element: JsonElement): HomeRecommendKind? {
    // type is preferred over productType and surrounding spaces are trimmed, so " 02 " matches
    // "02"; a missing field falls through to the Route case below.
    val value = (JsonUtils.string(element, "type") ?: JsonUtils.string(element, "productType"))
        ?.trim()
        .orEmpty()
    // Any other code, such as "01", yields null.
    return when (value) {
        "", "03" -> HomeRecommendKind.Route
        "02" -> HomeRecommendKind.Activity
        "04" -> HomeRecommendKind.Benefit
        else -> null
    }
}

/** Extracts the listing id for the given kind, returning null when no valid id is found. */
internal fun homeRecommendId(
    element: JsonElement,
    kind: HomeRecommendKind
): Int? =
    when (kind) {
        HomeRecommendKind.Route -> homeRouteGuideId(element)
        HomeRecommendKind.Activity -> listingId(element, "selfDrivingId")
        HomeRecommendKind.Benefit -> listingId(element, "partnersId")
    }

/**
 * Uses the first key present among the specific key, productId and id; "7.9" becomes 7, zero or
 * negatives give null, and a non-numeric first match gives null without trying later keys.
 */
private fun listingId(element: JsonElement, specificKey: String): Int? =
    (JsonUtils.string(element, specificKey) ?: JsonUtils.string(element, "productId") ?: JsonUtils.string(element, "id"))
        ?.trim()
        ?.toDoubleOrNull()
        ?.toInt()
        ?.takeIf { it > 0 }

internal fun dispatchHomeRecommendClick(
    item: HomeRouteItem,
    onRoute: (Int) -> Unit,
    onActivity: (String) -> Unit,
    onBenefit: (String) -> Unit
) {
    // Only Route receives the Int; the other kinds get the id as text, so 42 becomes "42".
    when (item.kind) {
        HomeRecommendKind.Route -> onRoute(item.id)
        HomeRecommendKind.Activity -> onActivity(item.id.toString())
        HomeRecommendKind.Benefit -> onBenefit(item.id.toString())
    }
}

/**
 * Keeps Route items in their original order.
 */
internal fun List<HomeRouteItem>.routesOnly(): List<HomeRouteItem> =
    filter { it.kind == HomeRecommendKind.Route }
