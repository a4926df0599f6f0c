/*
 * Turns backend JSON and session state into the values the home screen shows. It pages through a
 * route index, fills gaps in route items from recommendation data, parses route fields, decides
 * which membership and map-access state may be shown, and picks a location provider. Each merge
 * helper keeps an item's own value and fills a missing one only from the recommendation with the
 * same id. Where ids repeat, the last recommendation wins. Each function here is a pure rule or
 * calls only the fetch lambda it is given.
 */
package com.talvedor.lushu.android.features.home

import android.location.LocationManager
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.BackendResponse
import com.talvedor.lushu.android.core.network.JsonUtils
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement

private const val RECOMMEND_PAGE_SIZE = 10
/**
 * Caps the loop so the index is fetched at most ten times, even when the server reports more
 * pages.
 */
private const val REGION_INDEX_MAX_PAGES = 10
private const val REGION_INDEX_PAGE_SIZE = 250
private const val REGION_INDEX_TIMEOUT_MS = 6_000L

/**
 * Requests pages from 1 upward and concatenates their rows. A thrown error, a null or unsuccessful
 * response, or an empty page ends the loop and returns the rows gathered so far, so callers may
 * get a partial index.
 */
internal suspend fun fetchHomeRouteIndexPages(
    pageSize: Int,
    fetch: suspend (Int, Int) -> BackendResponse?,
): List<JsonElement> {
    val result = mutableListOf<JsonElement>()
    var page = 1
    while (page <= REGION_INDEX_MAX_PAGES) {
        val response = try {
            fetch(page, pageSize)
        } catch (error: CancellationException) {
            // Rethrown before the general catch so coroutine cancellation is not treated as a
            // failed page.
            throw error
        } catch (_: Exception) {
            return result
        }
        if (response == null || !response.isSuccess) return result
        val rows = JsonUtils.array(response.data)
        if (rows.isEmpty()) return result

        result += rows
        val totalPage = JsonUtils.int(response.data, "totalPage")
        // With totalPage 3, fetching stops after page 3. Without totalPage and with pageSize 250,
        // a page of 120 rows is taken as the last.
        if ((totalPage != null && page >= totalPage) || (totalPage == null && rows.size < pageSize)) {
            return result
        }
        page += 1
    }
    return result
}

internal fun List<HomeRouteItem>.mergeHomeRouteCovers(
    recommendations: List<HomeRouteItem>,
): List<HomeRouteItem> {
    // An item counts as having a cover when either the image's initial URL or coverURL is set;
    // both fields are copied together.
    val coverImages = recommendations
        .asSequence()
        .filter { it.coverImage?.initialUrl != null || it.coverURL != null }
        .associateBy { it.id }

    return map { item ->
        if (item.coverImage?.initialUrl != null || item.coverURL != null) return@map item
        val cover = coverImages[item.id] ?: return@map item
        item.copy(
            coverURL = cover.coverURL,
            coverImage = cover.coverImage,
        )
    }
}

internal fun List<HomeRouteItem>.mergeHomeRouteMetrics(
    recommendations: List<HomeRouteItem>,
): List<HomeRouteItem> {
    val metricSources = recommendations
        .asSequence()
        .mapNotNull { route ->
            route.metrics?.takeIf { it.routeId == route.id }
        }
        .associateBy { it.routeId }

    return map { item ->
        if (item.metrics != null) return@map item
        item.copy(metrics = metricSources[item.id] ?: return@map item)
    }
}

internal fun List<HomeRouteItem>.mergeHomeRouteTagGroups(
    recommendations: List<HomeRouteItem>,
): List<HomeRouteItem> {
    val tagSources = recommendations
        .asSequence()
        .filter { it.tagGroups.isNotEmpty() }
        .associateBy { it.id }

    return map { item ->
        if (item.tagGroups.isNotEmpty()) return@map item
        item.copy(tagGroups = (tagSources[item.id] ?: return@map item).tagGroups)
    }
}

internal fun List<HomeRouteItem>.mergeHomeRouteRegion(
    regionsByRouteId: Map<Int, String>,
): List<HomeRouteItem> {
    // With no regions known, the same list instance is returned unchanged.
    if (regionsByRouteId.isEmpty()) return this
    return map { item ->
        if (item.region != null) return@map item
        item.copy(region = regionsByRouteId[item.id] ?: return@map item)
    }
}

internal fun List<HomeRouteItem>.mergeHomeRoutePricing(
    recommendations: List<HomeRouteItem>,
): List<HomeRouteItem> {
    val pricingSources = recommendations
        .asSequence()
        .filter { it.hasExplicitPricing }
        .associateBy { it.id }

    return map { item ->
        if (item.hasExplicitPricing) return@map item
        val pricing = pricingSources[item.id] ?: return@map item
        item.copy(
            priceText = pricing.priceText,
            isFree = pricing.isFree,
            hasExplicitPricing = true,
        )
    }
}

internal fun appendRecommendPage(
    existing: List<HomeRouteItem>,
    page: List<HomeRouteItem>,
): List<HomeRouteItem> {
    val seen = mutableSetOf<Any>()
    // Deduplicates by stableKey while keeping order; the first occurrence wins, so an existing
    // item beats a repeat in the new page.
    return (existing + page).filter { seen.add(it.stableKey) }
}

internal fun homeRoutePricing(element: JsonElement): HomeRoutePricing {
    val isFree = JsonUtils.bool(element, "isfree", "isFree", "free")
    val price = JsonUtils.double(element, "price")
    return HomeRoutePricing(
        isFree = isFree ?: false,
        priceText = when {
            isFree == true -> "免费"
            price == null -> ""
            else -> "¥${if (price % 1.0 == 0.0) price.toInt() else price}"
        },
        isExplicit = isFree != null || price != null,
    )
}


// External route keys take precedence; if any is present but none holds a positive id, "id" is not consulted.
internal fun homeRouteGuideId(element: JsonElement): Int? {
    val externalKeys = listOf("routeCode", "guideId", "routesGuidesId", "routesguidesId", "routeGuideId", "routeId", "routesId")
    val externalIdPresent = externalKeys.any { JsonUtils.string(element, it) != null }
    if (externalIdPresent) {
        return externalKeys
            .firstNotNullOfOrNull { JsonUtils.string(element, it)?.toDoubleOrNull()?.toInt()?.takeIf { id -> id > 0 } }
    }
    return JsonUtils.int(element, "id")?.takeIf { it > 0 }
}

internal fun homeRouteRegionEntry(element: JsonElement): Pair<Int, String>? {
    val id = homeRouteGuideId(element) ?: return null
    // A missing or blank region drops the entry, as does a route without a usable id.
    val region = JsonUtils.string(element, "region")?.takeUnless(String::isBlank) ?: return null
    return id to region
}

internal fun homeRouteSubtitle(element: JsonElement): String =
    JsonUtils.string(element, "subTitle", "subtitle", "des").orEmpty()

internal fun homeRouteImages(element: JsonElement): HomeRouteImages {
    val legacyKeys = arrayOf("coverImgPath", "coverImg", "imgPath", "cover")
    return HomeRouteImages(
        ImageVariantSelector.select(element, "coverImageVariants", ImageVariantTarget.Card, *legacyKeys),
        ImageVariantSelector.select(element, "coverImageVariants", ImageVariantTarget.Thumbnail, *legacyKeys),
    )
}

internal fun visibleHomeMembershipState(
    loadedSessionIdentity: Long?,
    currentSessionIdentity: Long,
    state: HomeMembershipState,
): HomeMembershipState = when (loadedSessionIdentity) {
    currentSessionIdentity -> state
    else -> HomeMembershipState.Syncing
}

internal fun visibleHomeOverviewMapAccess(
    loadedSessionIdentity: Long?,
    currentSessionIdentity: Long,
    access: Boolean?,
): Boolean? = when (loadedSessionIdentity) {
    currentSessionIdentity -> access
    else -> null
}

internal fun HomeMembershipState.isActiveMember(): Boolean =
    this == HomeMembershipState.Active || this == HomeMembershipState.ActiveLimited

internal fun homeMembershipStateOf(
    effective: Boolean,
    limited: Boolean,
): HomeMembershipState = when {
    effective && limited -> HomeMembershipState.ActiveLimited
    effective -> HomeMembershipState.Active
    else -> HomeMembershipState.Inactive
}

internal fun HomeMembershipState.isIdentityKnown(): Boolean =
    this != HomeMembershipState.Syncing && this != HomeMembershipState.Failed

internal fun homeLocationProvider(
    sdkInt: Int,
    hasFinePermission: Boolean,
    networkEnabled: Boolean,
    gpsEnabled: Boolean,
): String? = when {
    // The network provider is chosen whenever it is enabled. GPS needs fine permission unless
    // sdkInt is 31 or higher, so sdk 30 without fine permission and with network off yields null.
    networkEnabled -> LocationManager.NETWORK_PROVIDER
    gpsEnabled && (hasFinePermission || sdkInt >= 31) -> LocationManager.GPS_PROVIDER
    else -> null
}
