/*
 * Pure helpers that turn map-game data into display decisions. Backend failure codes become a
 * failure kind. Recommended and niche counts choose the available modes and tab titles. Each niche
 * item's load status drives the overview branches, the subtitle and the per-item status text. POI
 * lists are ordered by a tier derived from the POI category, and journeyPoiCardTier feeds both the
 * card order and the peek list, so changing it reorders both. No state is kept, and each function
 * computes its result only from its arguments.
 */
package com.talvedor.lushu.android.features.routedetail.maps

import com.talvedor.lushu.android.core.network.BackendFailureException

internal const val JOURNEY_PATH_PARAMS_INVALID_CODE = 23201
internal const val JOURNEY_PATH_NO_TRACK_CODE = 23202
internal const val JOURNEY_PATH_SOURCE_UNAVAILABLE_CODE = 23203

internal const val MAP_GAME_PEEK_MAX = 5
internal const val NICHE_MODULE_RETRY_TEXT = "这一块没加载出来 · 点击重试"
internal const val NICHE_MAX_BRANCH_LABELS = 4
internal const val NICHE_ITEM_RETRY_TEXT = "轨迹没加载出来 · 点击重试"
internal const val NICHE_ITEM_NO_TRACK_TEXT = "暂无轨迹"

/**
 * Any code other than the three listed, including null, falls through to Other.
 */
internal fun journeyPathFailureKind(code: Int?): JourneyPathFailureKind = when (code) {
    JOURNEY_PATH_PARAMS_INVALID_CODE -> JourneyPathFailureKind.ParamsInvalid
    JOURNEY_PATH_NO_TRACK_CODE -> JourneyPathFailureKind.NoTrack
    JOURNEY_PATH_SOURCE_UNAVAILABLE_CODE -> JourneyPathFailureKind.SourceUnavailable
    else -> JourneyPathFailureKind.Other
}

/**
 * A null error, or any throwable that is not a BackendFailureException, gives a null code and so
 * maps to Other.
 */
internal fun journeyPathFailureKind(error: Throwable?): JourneyPathFailureKind =
    journeyPathFailureKind((error as? BackendFailureException)?.code)

internal fun mapGameModePresentation(
    recommendedCount: Int,
    nicheCount: Int,
): MapGameModePresentation {
    val hasRecommended = recommendedCount > 0
    val hasNiche = nicheCount > 0
    return when {
        hasRecommended && hasNiche ->
            MapGameModePresentation(
                availableModes = setOf(MapGameMode.RECOMMENDED, MapGameMode.NICHE),
                defaultMode = MapGameMode.RECOMMENDED,
                showSwitcher = true,
                singleModeTitle = null,
                nicheTabTitle = "小众玩法 $nicheCount",
            )
        // With only niche items, the switcher is hidden and the single-mode title carries the
        // niche count. The else branch covers zero or negative niche counts, which fall back to
        // recommended.
        hasNiche ->
            MapGameModePresentation(
                availableModes = setOf(MapGameMode.NICHE),
                defaultMode = MapGameMode.NICHE,
                showSwitcher = false,
                singleModeTitle = "玩法列表 $nicheCount",
                nicheTabTitle = "小众玩法 $nicheCount",
            )
        else ->
            MapGameModePresentation(
                availableModes = setOf(MapGameMode.RECOMMENDED),
                defaultMode = MapGameMode.RECOMMENDED,
                showSwitcher = false,
                singleModeTitle = "推荐玩法",
                nicheTabTitle = "小众玩法",
            )
    }
}

/**
 * Blank parts are dropped, so a missing mileage or duration leaves no dangling separator. If both
 * are blank, the result is an empty string.
 */
internal fun nicheRouteSummary(day: MapGameDay): String =
    listOf(day.mileageText, day.drivingDurationText)
        .filter(String::isNotBlank)
        .joinToString(" · ")

internal fun nicheRouteFrom(
    day: MapGameDay,
    polyline: List<DoubleArray>,
    poiPoints: List<RoutePoiPoint>,
): MapGameNicheRoute? {
    // Drawing a line needs at least two points, so a shorter polyline yields no route.
    if (polyline.size < 2) return null
    return MapGameNicheRoute(
        id = day.id,
        title = day.title,
        summary = nicheRouteSummary(day),
        polyline = polyline,
        poiPoints = poiPoints,
    )
}

internal fun nicheOverviewPresentation(items: List<MapGameNicheItem>): NicheOverviewPresentation {
    val branches = items.mapIndexedNotNull { index, item ->
        val route = item.route ?: return@mapIndexedNotNull null
        if (item.status != NicheLoadStatus.READY) return@mapIndexedNotNull null
        // groupNumber is the item's 1-based position in the full list, not among ready items. For
        // example, [FAILED, READY] gives the ready branch group 2.
        NicheBranch(route = route, groupNumber = index + 1)
    }
    val failed = items.count { it.status == NicheLoadStatus.FAILED }
    val loading = items.count { it.status == NicheLoadStatus.LOADING }
    // True only when nothing is ready or loading and at least one item failed. For example,
    // [FAILED, NO_TRACK] is allFailed, [FAILED, LOADING] is not, and an empty list is not.
    val allFailed = items.isNotEmpty() &&
        items.none { it.status == NicheLoadStatus.READY || it.status == NicheLoadStatus.LOADING } &&
        items.any { it.status == NicheLoadStatus.FAILED }
    return NicheOverviewPresentation(
        branches = branches,
        failedCount = failed,
        loadingCount = loading,
        allFailed = allFailed,
    )
}

internal fun nicheItemStatusText(item: MapGameNicheItem): String = when (item.status) {
    NicheLoadStatus.READY -> nicheRouteSummary(item.day).ifBlank { "具体线路" }
    NicheLoadStatus.LOADING -> "正在加载轨迹"
    NicheLoadStatus.FAILED -> NICHE_ITEM_RETRY_TEXT
    NicheLoadStatus.NO_TRACK -> NICHE_ITEM_NO_TRACK_TEXT
}

internal fun nicheSheetSubtitle(presentation: NicheOverviewPresentation): String? {
    // When everything failed, no subtitle is returned. Otherwise a failure count takes priority
    // over the loading message.
    if (presentation.allFailed) return null
    return when {
        presentation.failedCount > 0 -> "${presentation.failedCount} 条轨迹没加载出来 · 展开重试"
        presentation.loadingCount > 0 -> "正在加载轨迹"
        else -> "每条玩法一条彩色支线 · 点支线或卡片进入"
    }
}

internal fun nichePoiLoadMessage(poiFailed: Int): String? = when {
    poiFailed <= 0 -> null
    else -> "$poiFailed 条小众玩法的游玩点没加载出来"
}

/**
 * Returns the route ids of the branches with the lowest group numbers, up to max. With groups 5, 2
 * and 7 and a max of 2, labels go to 2 and 5. Duplicate route ids collapse in the set.
 */
internal fun nicheLabeledBranchIds(
    branches: List<NicheBranch>,
    max: Int = NICHE_MAX_BRANCH_LABELS,
): Set<String> = branches
    .sortedBy(NicheBranch::groupNumber)
    .take(max)
    .map { it.route.id }
    .toSet()

/**
 * Lower tiers sort earlier: scenic spots are 0, stay, food and camp are 1, shopping, charging and
 * gas are 2, and everything else is 3.
 */
internal fun journeyPoiCardTier(poiType: String): Int = when (journeyPoiCategory(poiType)) {
    com.talvedor.lushu.android.core.map.PoiVisualSpec.FreeScenic,
    com.talvedor.lushu.android.core.map.PoiVisualSpec.TicketScenic -> 0
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Stay,
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Food,
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Camp -> 1
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Shopping,
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Charging,
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Gas -> 2
    com.talvedor.lushu.android.core.map.PoiVisualSpec.Other -> 3
}

/** 卡片布局顺序：景区 → 食宿 → 综合补给 → 其他 */
internal fun journeyPoiCardOrder(points: List<RoutePoiPoint>): List<RoutePoiPoint> =
    points.withIndex()
        .sortedWith(
            compareBy(
                { (_, point) -> journeyPoiCardTier(point.poiType) },
                { (index, _) -> index },
            ),
        )
        .map { it.value }

/**
 * Keeps only supported POIs, then orders them by tier, then POIs with a thumbnail first, then
 * ascending sortOrder with missing values last, and finally by original position, before keeping
 * at most limit entries.
 */
internal fun mapGamePeekPois(
    points: List<RoutePoiPoint>,
    limit: Int = MAP_GAME_PEEK_MAX,
): List<RoutePoiPoint> = supportedJourneyPois(points)
    .withIndex()
    .sortedWith(
        compareBy<IndexedValue<RoutePoiPoint>>(
            { (_, poi) -> journeyPoiCardTier(poi.poiType) },
            { (_, poi) -> if (poi.listThumbnailImage != null) 0 else 1 },
            { (_, poi) -> poi.sortOrder ?: Int.MAX_VALUE },
            { (index, _) -> index },
        ),
    )
    .map { it.value }
    .take(limit)
