/*
 * Builds the route detail screen model, RouteDetailData, by merging a legacy JSON detail, an
 * optional native detail, journey payloads, photo data and member-price data. map is the entry
 * point. It keeps the native detail only for a signed-in user whose guide matches, and parses
 * journey days from JSON. It then picks the day list from the journey directory, an anonymous
 * first-day preview, or locked placeholders, and derives access, metrics, prices and labels, with
 * native values usually taking precedence over legacy keys. Small readers take the first usable
 * value across many alternative key spellings, and mapMinorJourney runs a reduced version of the
 * same day pipeline for the type-2 journey.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.image.ImageVariantSelector
import com.talvedor.lushu.android.core.image.ImageVariantTarget
import com.talvedor.lushu.android.core.network.JsonUtils
import com.talvedor.lushu.android.core.network.NativeRouteAccessState
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.core.network.RouteTagGroupMapper
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object RouteDetailAggregateMapper {
    /**
     * Returns the id of the first journey item that carries any of the id keys; null when the
     * payload yields no items or none has an id.
     */
    fun mainJourneyId(data: JsonElement?): String? = journeyItems(data)
        .firstNotNullOfOrNull { firstString(it, "id", "journeyId", "mainJourneyId") }

    fun mapMinorJourney(
        journey: JsonElement,
        isSignedIn: Boolean,
        journeyAuthenticated: Boolean,
    ): RouteMinorJourney? {
        // The minor journey fixes journey type 2 and passes false for the short-unit flag instead
        // of deriving it from the days as map does.
        val unit = journeyUnit(false, 2)
        // Items without an id are dropped by mapJourneyDay, but the index still counts them, so
        // when item 0 lacks an id the next item falls back to dayIndex 2.
        val dayItems = journeyItems(journey)
            .mapIndexedNotNull { index, item ->
                mapJourneyDay(
                    item = item,
                    index = index,
                    fallbackJourneyType = 2,
                    unit = unit,
                )
            }
        // Without both sign-in and an authenticated minor journey, no directory is read and the
        // days become locked placeholders.
        val directory = if (isSignedIn && journeyAuthenticated) {
            JourneySafeDirectoryMapper.map(journey)
        } else {
            null
        }
        // With a directory, its summaries define the day list. Otherwise the first count-style key
        // gives that many locked entries with ids "locked-minor-1", "locked-minor-2" and so on. A
        // missing or non-positive count gives an empty list, and the function returns null.
        val days = directory?.days
            ?.let { mapDirectoryDays(it, dayItems, unit, fallbackJourneyType = 2, lockedIdPrefix = "locked-minor-") }
            ?: lockedFallbackDays(
                count = firstPositiveInt(journey, "count", "total", "totalCount") ?: 0,
                unit = unit,
                journeyType = 2,
                idPrefix = "locked-minor-",
            )
        if (days.isEmpty()) return null
        // Minor days are exposed with directoryAuthoritative cleared, even when they came from the
        // directory.
        val publicDays = days.map { it.copy(directoryAuthoritative = false) }
        // Without a directory the placeholder list has exactly count entries, so the max equals
        // the reported count, e.g. count 3 gives totalCount 3.
        val dayCount = directory?.days?.size
            ?: maxOf(firstPositiveInt(journey, "count", "total", "totalCount") ?: 0, days.size)
        return RouteMinorJourney(
            days = publicDays,
            totalCount = dayCount,
            lockedSummary = directory?.lockedSummary,
        )
    }

    /**
     * Every field is resolved independently from the input sources. Day construction happens first
     * because access, preview flags and word totals all depend on it.
     */
    fun map(input: RouteDetailAggregateInput): RouteDetailData {
        val legacyDetail = input.legacyDetail
        val journey = input.journey
        // Native detail is only used for signed-in users and when it belongs to the requested guide.
        val nativeDetail = input.nativeDetail?.takeIf { input.isSignedIn && it.guideId == input.guideId }
        // A present native detail decides the free flag even when it says false; legacy keys are
        // read only when the native detail is absent or was discarded above.
        val routeIsFree = routeIsFree(legacyDetail, nativeDetail)
        val shortLine = isShortLine(legacyDetail, nativeDetail)
        // Titles built here use the unit chosen from shortLine alone; the broader unit computed
        // below only affects directory and placeholder titles.
        val dayItems = journeyItems(journey)
            .mapIndexedNotNull { index, item ->
                mapJourneyDay(
                    item = item,
                    index = index,
                    fallbackJourneyType = 1,
                    unit = if (shortLine) "条" else "天",
                )
            }
        // Any day with a journey type other than 1 switches to the short-line unit.
        val useShortUnit = shortLine || dayItems.any { day -> day.journeyType.let { it != null && it != 1 } }
        val unit = journeyUnit(useShortUnit, 1)
        val directory = if (input.isSignedIn && input.journeyAuthenticated) {
            JourneySafeDirectoryMapper.map(journey)
        } else {
            null
        }
        // Native status wins. The legacy status string is upper-cased so it lines up with labels
        // such as ACTIVE and LOCKED.
        val entitlementStatus = nativeAccessStatus(nativeDetail) ?: explicitEntitlementStatus(legacyDetail)
        // Remaining days come only from legacy keys and are null whenever a native detail is used.
        val remainingDays = if (nativeDetail == null) {
            firstInt(listOf(legacyDetail), "remaining_days", "remainingDays", "routeEntitlementRemainingDays")
        } else {
            null
        }
        val phase = routeEntitlementPhase(entitlementStatus, remainingDays)
        val routeAccess = routeAccessAfterEntitlementPhase(
            accessState(input.isSignedIn, routeIsFree, journey, input.journeyAuthenticated, nativeDetail),
            phase,
            routeIsFree,
            input.isSignedIn,
        )
        // Takes the largest positive count across four sources, e.g. journey 3, legacy dayCount 5,
        // statistics absent and native 4 give 5. With none present the result is 0.
        val totalDayCount = listOfNotNull(
            firstPositiveInt(journey, "count", "total", "totalCount", "dayCount", "days", "travelDays"),
            firstPositiveInt(legacyDetail, "dayCount", "dayAccount", "days", "totalDays", "travelDays"),
            firstPositiveInt(statistics(legacyDetail), "dayCount", "dayAccount", "days", "totalDays"),
            nativeDetail?.dayCount,
        ).maxOrNull() ?: 0
        val anonymousPreview = anonymousFirstDayFullPreview(
            input.isSignedIn,
            input.journeyAuthenticated,
            strictJsonBoolean(journey, "firstDayFullPreview"),
            dayItems.firstOrNull(),
            totalDayCount,
        )
        // Precedence is directory, then anonymous preview, then placeholders. Placeholders use the
        // sign-in message variant only for a signed-out user on a free route.
        val days = when {
            directory != null -> mapDirectoryDays(directory.days, dayItems, unit)
            // first() cannot fail here because anonymousPreview requires a non-null first day of
            // type 1.
            anonymousPreview -> anonymousPreviewDays(dayItems.first(), totalDayCount, unit)
            else -> lockedFallbackDays(
                count = totalDayCount,
                unit = unit,
                isAnonymousFreeLine = !input.isSignedIn && routeIsFree,
            )
        }
        // A directory's own size wins over the aggregated count, even if the two disagree.
        val dayCount = directory?.days?.size ?: totalDayCount
        // Either the anonymous path or a signed-in, authenticated, non-entitled paid route
        // confirmed by the journey flags can enable the first-day preview.
        val firstDayFullPreview = anonymousPreview ||
            confirmedFirstDayFullPreview(input, journey, days, routeAccess, routeIsFree)
        val visibleDays = visibleJourneyDays(days, routeAccess.hasAccess, firstDayFullPreview)
        val photos = mapPhotos(input.photoData)
        val subtitle = firstString(legacyDetail, "subTitle", "subtitle", "shortTitle", "slogan").orEmpty()
        // Keys are tried in this order and the first non-blank value is normalized.
        val mapPreviewUrl = firstString(
            legacyDetail,
            "routeMapPreviewUrl",
            "routeMapPreviewURL",
            "routeMapPreviewPath",
            "routeMapPreview",
            "mapPreviewImgPath",
            "thumbnailMapImgPath",
        )?.let { ImageVariantSelector.normalizeUrl(it) }
        val mapPreviewWidth = firstPositiveInt(legacyDetail, "routeMapPreviewWidth")
        val mapPreviewHeight = firstPositiveInt(legacyDetail, "routeMapPreviewHeight")
        val mapImageUrl = firstString(legacyDetail, "mapImgPath", "routeMapImgPath", "routeMapUrl", "mapImagePath")
            ?.let { ImageVariantSelector.normalizeUrl(it) }
        // Legacy detail image keys are preferred; the native path is the fallback.
        val detailImageUrl = (
            firstString(legacyDetail, "detailImgPath", "detailImage", "detailPath", "contentImgPath")
                ?: nativeDetail?.detailImgPath
            )?.let { ImageVariantSelector.normalizeUrl(it) }
        // The native resource flag wins even when false; the default is false when neither source
        // says anything.
        val containsPdf = nativeDetail?.resources?.pdfGuideAvailable
            ?: firstBoolean(legacyDetail, "isContainPdf", "containPdf", "hasPdf", "isPDFIncluded")
            ?: false
        val legacyStatistics = statistics(legacyDetail)
        val journeyStatistics = statistics(journey)
        // Readers walk these sources in order and try all keys within each source first, so a
        // "words" value in the legacy detail beats a "wordCount" in its statistics.
        val metricSources = listOf(legacyDetail, legacyStatistics, journey, journeyStatistics)
        // Counts only visible days with metricsAvailable, and is null when none of them report a
        // word count.
        val knownWordCount = sumKnown(visibleDays.filter { it.metricsAvailable }) { wordCount }
        val legacyPoiCount = firstNonNegativeInt(metricSources, "poiCount", "pointCount", "spotsCount", "playPointCount")
        // An explicit route-level count always beats the per-day sum.
        val wordCount = firstNonNegativeInt(metricSources, "wordCount", "wordAccount", "guideWordCount", "words")
            ?: knownWordCount
        val distanceKm = firstPositiveDouble(
            metricSources,
            "distanceKm",
            "distance_km",
            "mileage",
            "distance",
            "routeMileage",
            "totalMileage",
            "kilometer",
            "kilometre",
            "totalDistance",
        )
        // Legacy prices are parsed from text, so formatted values such as "1,299" still yield a
        // number.
        val price = nativeDetail?.price ?: firstDouble(legacyDetail, "price", "salePrice", "amount", "actualPrice")
        val season = nativeDetail?.season?.takeIf { it.isNotBlank() }
            ?: firstString(legacyDetail, "season", "seasonText", "bestSeason")
        // Canonical city names from either source win over plain names, and native beats legacy
        // within each tier.
        val departureCity = nativeDetail?.canonicalDepartureCity
            ?: firstString(legacyDetail, "canonicalDepartureCity")
            ?: nativeDetail?.departureCity
            ?: firstString(legacyDetail, "departureCity")
        val destinationCity = nativeDetail?.canonicalDestinationCity
            ?: firstString(legacyDetail, "canonicalDestinationCity")
            ?: nativeDetail?.destinationCity
            ?: firstString(legacyDetail, "destinationCity")
        // When no explicit region exists, it is built from departure and destination, e.g. cities
        // A and B give "A - B", and identical cities give just "A".
        val region = nativeDetail?.region?.takeIf { it.isNotBlank() }
            ?: firstString(legacyDetail, "region", "regionText", "area", "province")
            ?: routeRegion(
                departureCity ?: firstString(legacyDetail, "startCity", "origin"),
                destinationCity ?: firstString(legacyDetail, "endCity", "destination"),
            )
        // The native access end date wins; either value is cut down to its date part by
        // compactDate.
        val entitlementEndDate = compactDate(
            nativeDetail?.access?.endAt
                ?: firstString(legacyDetail, "routeEntitlementEndDate", "entitlementEndAt", "endAt", "end_at"),
        )
        val routeId = nativeDetail?.routeId ?: input.guideId
        val journeyId = mainJourneyId(input.helperJourney)
            ?: firstString(legacyDetail, "mainJourneyId", "journeyId")
        // Legacy title keys win; a blank native title is skipped before the literal default.
        val title = firstString(legacyDetail, "title", "name", "routeName", "guideName")
            ?: nativeDetail?.title?.takeIf { it.isNotBlank() }
            ?: "线路详情"
        val coverUrl = (
            firstString(
                legacyDetail,
                "lineBgImage",
                "coverImgPath",
                "coverImage",
                "coverUrl",
                "cover",
                "thumbnailImgPath",
            ) ?: nativeDetail?.coverImgPath
            )?.let { ImageVariantSelector.normalizeUrl(it) }
        // Unlike coverUrl, this selection reads only the legacy detail, so it can be null while
        // coverUrl falls back to the native cover path.
        val coverImage = ImageVariantSelector.select(
            legacyDetail,
            "coverImageVariants",
            ImageVariantTarget.Display,
            "lineBgImage",
            "coverImgPath",
            "coverImage",
            "coverUrl",
            "cover",
            "thumbnailImgPath",
        )
        // A free route always shows the literal free label, whatever price is present; a paid
        // route with no price shows an empty string.
        val priceText = if (routeIsFree) "免费" else price?.let(::formatPrice).orEmpty()
        // Both sides come from firstPositiveInt, so the divisor is never zero; e.g. 1200 by 800
        // gives 1.5.
        val mapPreviewAspectRatio = if (mapPreviewWidth != null && mapPreviewHeight != null) {
            mapPreviewWidth.toFloat() / mapPreviewHeight
        } else {
            null
        }
        val richContent = firstString(legacyDetail, "detailRichContent")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            .orEmpty()
        // Intro blocks are parsed from the raw JSON element, while richContent above keeps only
        // the trimmed string.
        val introBlocks = RouteIntroRichContentMapper.parse((legacyDetail as? JsonObject)?.get("detailRichContent"))
        val richContentAvailable = nativeDetail?.resources?.detailRichContentAvailable
        val tagGroups = RouteTagGroupMapper.parse(legacyDetail)
        val poiCount = nativeDetail?.poiCount ?: legacyPoiCount
        val updatedDate = compactDate(
            nativeDetail?.updatedAt ?: firstString(legacyDetail, "updatedAt", "updated_at", "updateTime"),
        )
        // Without a native resource flag, a detail image URL or any photo counts as available.
        val detailImageAvailable = nativeDetail?.resources?.detailImageAvailable
            ?: (detailImageUrl != null || photos.first.isNotEmpty())
        val highResolutionMapAvailable = nativeDetail?.resources?.highResolutionMapAvailable
            ?: (mapImageUrl != null || mapPreviewUrl != null)
        // Only a positive price from the member data produces a label; otherwise the value is
        // null.
        val memberPriceText = firstPositiveDouble(listOf(input.svipData), "price", "memberPrice", "svipPrice")
            ?.let(::formatPrice)
        val minorJourney = input.minorJourney?.let {
            mapMinorJourney(it, input.isSignedIn, input.minorJourneyAuthenticated)
        }
        // The first arguments are positional, so their order must match the RouteDetailData
        // constructor parameters.
        return RouteDetailData(
            input.guideId,
            routeId,
            nativeDetail != null,
            journeyId,
            title,
            subtitle,
            coverUrl,
            coverImage,
            priceText,
            routeIsFree,
            containsPdf,
            mapPreviewUrl,
            mapPreviewAspectRatio,
            mapImageUrl,
            visibleDays,
            dayCount,
            routeAccess,
            entitlementEndDate,
            entitlementStatus,
            remainingDays,
            richContent,
            introBlocks,
            detailImageUrl,
            richContentAvailable,
            season,
            region,
            tagGroups,
            distanceKm,
            poiCount,
            wordCount,
            updatedAtText = updatedDate,
            isShortLine = shortLine,
            photoImages = photos.first,
            photoTotal = photos.second,
            hasDetailImages = detailImageAvailable,
            hasHighResolutionMap = highResolutionMapAvailable,
            memberPriceText = memberPriceText,
            lockedSummary = directory?.lockedSummary,
            firstDayFullPreview = firstDayFullPreview,
            minorJourney = minorJourney,
        )
    }

    /**
     * All five conditions must hold: signed out, unauthenticated journey, an unquoted true preview
     * flag, at least two days, and a first day of type 1. A one-day route never qualifies.
     */
    internal fun anonymousFirstDayFullPreview(
        isSignedIn: Boolean,
        journeyAuthenticated: Boolean,
        journeyFirstDayFullPreview: Boolean?,
        firstDay: JourneyDayItem?,
        totalDayCount: Int,
    ): Boolean =
        !isSignedIn &&
            !journeyAuthenticated &&
            journeyFirstDayFullPreview == true &&
            totalDayCount >= 2 &&
            firstDay?.journeyType == 1

    /**
     * The real first day is unlocked and marked directory-authoritative, and locked entries follow
     * for later positions. E.g. total 4 gives day 1 plus "locked-2", "locked-3" and "locked-4";
     * the first day keeps its own dayIndex.
     */
    internal fun anonymousPreviewDays(
        firstDay: JourneyDayItem,
        totalDayCount: Int,
        unit: String,
    ): List<JourneyDayItem> {
        val remaining = lockedFallbackDays(totalDayCount, unit).drop(1)
        return listOf(
            firstDay.copy(
                locked = false,
                directoryAuthoritative = true,
            ),
        ) + remaining
    }

    /**
     * The range 1..count is empty for zero or negative counts, so such input yields an empty list.
     * The flag picks which literal message suffix each title gets.
     */
    private fun lockedFallbackDays(
        count: Int,
        unit: String,
        journeyType: Int = 1,
        idPrefix: String = "locked-",
        isAnonymousFreeLine: Boolean = false,
    ): List<JourneyDayItem> = (1..count).map { index ->
        JourneyDayItem(
            id = "$idPrefix$index",
            dateId = null,
            dayIndex = index,
            journeyType = journeyType,
            title = "第 $index $unit · ${if (isAnonymousFreeLine) "登录后即可查看当前内容" else "解锁后可见"}",
            mileageText = "",
            locked = true,
            directoryAuthoritative = false,
        )
    }

    /**
     * Each directory summary becomes exactly one day, in summary order. A summary matched to
     * parsed content by journey id is merged with it; otherwise a summary-only entry is built.
     */
    private fun mapDirectoryDays(
        summaries: List<JourneyDaySummary>,
        contentDays: List<JourneyDayItem>,
        unit: String,
        fallbackJourneyType: Int = 1,
        lockedIdPrefix: String = "locked-",
    ): List<JourneyDayItem> = summaries.mapIndexed { index, summary ->
        val dayIndex = summary.dayIndex ?: (index + 1)
        val journeyId = summary.journeyId?.toString()
        // Matches on the string form of the id; with duplicate parsed ids the first one wins.
        val content = journeyId?.let { id -> contentDays.firstOrNull { it.id == id } }
        val metricsAvailable = summary.metricsAvailable
        val item = JourneyDayItem(
            id = journeyId ?: "$lockedIdPrefix$dayIndex",
            dateId = summary.dateId?.toString(),
            dayIndex = dayIndex,
            journeyType = content?.journeyType ?: fallbackJourneyType,
            title = summary.title ?: "第 $dayIndex $unit",
            mileageText = summary.distanceMeters?.let(::formatDistanceMeters).orEmpty(),
            drivingDurationText = normalizeDriveDurationText(summary.durationText),
            poiCount = summary.poiCount.takeIf { metricsAvailable },
            wordCount = summary.guideWordCount?.takeIf { it <= Int.MAX_VALUE.toLong() }?.toInt(),
            distanceMeters = summary.distanceMeters,
            guideWordCount = summary.guideWordCount,
            metricsAvailable = metricsAvailable,
            locked = summary.locked,
            directoryAuthoritative = true,
        )
        // Locked summaries never reveal matched content, so a locked day keeps only summary-level
        // fields.
        if (summary.locked || content == null) {
            item
        } else {
            // Summary metrics and titles override the parsed content. Content fills gaps for date
            // id, title and duration, and keeps its own description, journey type and free or paid
            // counts.
            content.copy(
                dateId = summary.dateId?.toString() ?: content.dateId,
                dayIndex = dayIndex,
                title = summary.title ?: content.title,
                mileageText = item.mileageText,
                drivingDurationText = normalizeDriveDurationText(summary.durationText ?: content.drivingDurationText),
                poiCount = item.poiCount,
                wordCount = item.wordCount,
                distanceMeters = summary.distanceMeters,
                guideWordCount = summary.guideWordCount,
                metricsAvailable = metricsAvailable,
                locked = false,
                directoryAuthoritative = true,
            )
        }
    }

    private fun confirmedFirstDayFullPreview(
        input: RouteDetailAggregateInput,
        journey: JsonElement?,
        directoryDays: List<JourneyDayItem>,
        accessState: RouteAccessState,
        isFreeRoute: Boolean,
    ): Boolean {
        // Each of these disqualifies the preview. The journey flags must be unquoted JSON
        // booleans, with access exactly false and firstDayFullPreview exactly true.
        if (
            !input.isSignedIn ||
            !input.journeyAuthenticated ||
            isFreeRoute ||
            accessState.hasAccess ||
            strictJsonBoolean(journey, "access", "hasAccess") != false ||
            strictJsonBoolean(journey, "firstDayFullPreview") != true
        ) {
            return false
        }
        // Exactly one unlocked authoritative day must exist; two unlocked days make singleOrNull
        // return null and the preview false.
        val visible = directoryDays.singleOrNull { it.directoryAuthoritative && !it.locked }
            ?: return false
        return visible.journeyType == 1
    }

    // Only unquoted JSON booleans count; a quoted or other primitive value yields null.
    private fun strictJsonBoolean(element: JsonElement?, vararg keys: String): Boolean? {
        val obj = element as? JsonObject ?: return null
        for (key in keys) {
            // Only the first key whose value is a primitive is examined.
            // {"access":"false","hasAccess":false} yields null because the quoted first value
            // stops the search. A non-primitive value skips to the next key.
            val primitive = obj[key] as? JsonPrimitive ?: continue
            if (primitive.isString) return null
            return when (primitive.content) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }
        return null
    }

    /**
     * When present, a native detail decides access entirely. Without it, a free route unlocks, an
     * authenticated journey reporting access grants journey access, and everything else falls to
     * preview.
     */
    private fun accessState(
        isSignedIn: Boolean,
        isFreeRoute: Boolean,
        journey: JsonElement?,
        journeyAuthenticated: Boolean,
        detail: NativeRouteDetail?,
    ): RouteAccessState = when {
        !isSignedIn -> RouteAccessState.preview(isSignedIn = false, isFreeRoute = isFreeRoute)
        detail != null -> when {
            // A non-entitled native detail always gives a paid-style preview, even for a free
            // route.
            !detail.access.entitled -> RouteAccessState.preview(isSignedIn = true, isFreeRoute = false)
            detail.access.accessState == NativeRouteAccessState.FREE ->
                RouteAccessState.freeUnlocked(isSignedIn = true)
            detail.access.accessState == NativeRouteAccessState.LIFETIME_MEMBER ->
                RouteAccessState.entitlement(
                    isRoute = false,
                    isMembership = true,
                    isFreeRoute = isFreeRoute,
                    routeEntitlementEndDateText = compactDate(detail.access.endAt),
                )
            // This branch is reached only when entitled is true, so isRoute is always true here.
            detail.access.accessState == NativeRouteAccessState.ROUTE_ENTITLEMENT ->
                RouteAccessState.entitlement(
                    isRoute = detail.access.entitled,
                    isMembership = false,
                    isFreeRoute = isFreeRoute,
                    routeEntitlementEndDateText = compactDate(detail.access.endAt),
                )
            else -> RouteAccessState.preview(isSignedIn = true, isFreeRoute = isFreeRoute)
        }
        isFreeRoute -> RouteAccessState.freeUnlocked(isSignedIn = true)
        // Uses the JsonUtils boolean reader rather than strictJsonBoolean, and still needs the
        // journey to be authenticated.
        journeyAuthenticated && firstBoolean(journey, "access", "hasAccess") == true ->
            RouteAccessState.journeyAccess(
                isPurchased = firstBoolean(journey, "isPurchased", "purchased") == true,
                isSignedIn = true,
                isFreeRoute = false,
            )
        else -> RouteAccessState.preview(isSignedIn = true, isFreeRoute = isFreeRoute)
    }

    /**
     * FREE and ROUTE_ENTITLEMENT both map to ACTIVE; any other state, and any non-entitled detail,
     * maps to LOCKED.
     */
    private fun nativeAccessStatus(detail: NativeRouteDetail?): String? = when {
        detail == null -> null
        !detail.access.entitled -> "LOCKED"
        detail.access.accessState == NativeRouteAccessState.FREE -> "ACTIVE"
        detail.access.accessState == NativeRouteAccessState.LIFETIME_MEMBER -> "LIFETIME"
        detail.access.accessState == NativeRouteAccessState.ROUTE_ENTITLEMENT -> "ACTIVE"
        else -> "LOCKED"
    }

    private fun explicitEntitlementStatus(detail: JsonElement?): String? =
        firstString(detail, "entitlement_status", "entitlementStatus", "routeEntitlementStatus")
            ?.uppercase()

    /**
     * The whole elvis result is compared with true, so a missing native detail combined with a
     * missing legacy key gives false.
     */
    private fun routeIsFree(detail: JsonElement?, native: NativeRouteDetail?): Boolean =
        native?.free ?: firstBoolean(detail, "isfree", "isFree", "free", "is_free") == true

    /**
     * Checks run in order: an explicit boolean, then a numeric travelType where nonzero means
     * short, then known text aliases, then the native travelType. A legacy travelType of "0"
     * returns false without consulting the native detail.
     */
    private fun isShortLine(detail: JsonElement?, native: NativeRouteDetail?): Boolean {
        firstBoolean(detail, "isShortLine", "shortLine")?.let { return it }
        val raw = firstString(detail, "travelType", "travel_type")
        val normalized = raw?.lowercase()
        normalized?.toIntOrNull()?.let { return it != 0 }
        // A null travelType is never in the set, so it falls through to the native check.
        if (normalized in setOf("short", "short_line", "shortline", "短线", "玩法")) return true
        return native?.travelType?.let { it != 0 } == true
    }

    private fun mapJourneyDay(
        item: JsonElement?,
        index: Int,
        fallbackJourneyType: Int,
        unit: String,
    ): JourneyDayItem? {
        // Items without an id are skipped entirely, and the caller drops the null.
        val id = firstString(item, "id", "journeyId") ?: return null
        // Only positive day keys count; otherwise the one-based list position is used.
        val dayIndex = firstPositiveInt(item, "dayIndex", "day", "sortOrder", "dayEn", "dayNumber")
            ?: (index + 1)
        val route = routeTitle(item)
        val freeSpots = firstNonNegativeInt(listOf(item, statistics(item)), "freeSpotsAccount", "freePoiCount")
        val paidSpots = firstNonNegativeInt(listOf(item, statistics(item)), "paidSpotsAccount", "paidPoiCount")
        return JourneyDayItem(
            id = id,
            dateId = firstString(item, "dateId", "dayId"),
            dayIndex = dayIndex,
            journeyType = firstInt(listOf(item), "journeyType", "type", "routeJourneyType", "journey_type")
                ?: fallbackJourneyType,
            title = firstString(item, "name", "title", "dateName", "routeTitle")
                ?: route
                ?: "第 $dayIndex $unit",
            mileageText = mileageText(item),
            drivingDurationText = normalizeDriveDurationText(drivingDurationText(item)),
            description = firstString(item, "description", "summary", "intro", "brief", "content")
                ?: route
                ?: "",
            poiCount = firstNonNegativeInt(listOf(item, statistics(item)), "poiCount", "pointCount", "spotsCount", "playPointCount")
                ?: sumKnownCounts(freeSpots, paidSpots),
            freePoiCount = freeSpots,
            paidPoiCount = paidSpots,
            boardCount = firstNonNegativeInt(listOf(item, statistics(item)), "boardAccount", "foodHotelCount", "boardCount"),
            wordCount = firstNonNegativeInt(listOf(item, statistics(item)), "wordCount", "wordAccount", "guideWordCount", "words"),
        )
    }

    /**
     * Returns "start - end" when both names exist and differ; identical names collapse to one, and
     * a lone name is returned as is.
     */
    private fun routeTitle(item: JsonElement?): String? {
        val start = firstString(item, "startName", "startPlace", "startCity", "departure", "from")
        val end = firstString(item, "endName", "endPlace", "endCity", "destination", "to")
        return when {
            start != null && end != null && start != end -> "$start - $end"
            start != null -> start
            else -> end
        }
    }

    /**
     * Duplicate selections are removed by equality. The reported total is never below the number
     * of assets, e.g. total 2 with 5 assets gives 5.
     */
    private fun mapPhotos(data: JsonElement?): Pair<List<ImageAssetSelection>, Int> {
        val assets = JsonUtils.array(data).mapNotNull {
            ImageVariantSelector.select(
                it,
                "imageVariants",
                ImageVariantTarget.Grid,
                "filePath",
                "path",
                "imgPath",
                "imagePath",
                "coverImgPath",
            )
        }.distinct()
        val total = firstNonNegativeInt(listOf(data), "total", "totalCount", "recordCount")
        return assets to maxOf(total ?: assets.size, assets.size)
    }

    /**
     * Blank names are dropped and repeated names collapse, and an empty result becomes null.
     */
    private fun routeRegion(departure: String?, destination: String?): String? =
        listOfNotNull(departure, destination).filter { it.isNotBlank() }.distinct().joinToString(" - ").ifBlank { null }

    /**
     * Preformatted text wins; otherwise a positive number is formatted with formatNumber and
     * suffixed " km", e.g. 3.0 gives "3 km".
     */
    private fun mileageText(item: JsonElement?): String =
        firstString(item, "mileageText", "distanceText", "kilometerText", "kilometre")
            ?: firstPositiveDouble(listOf(item), "mileage", "distance", "kilometer", "routeMileage", "driveMileage")
                ?.let { "${formatNumber(it)} km" }
            ?: ""

    /**
     * Follows the same pattern as mileageText: text keys first, then a positive number formatted
     * with the literal hours suffix.
     */
    private fun drivingDurationText(item: JsonElement?): String =
        firstString(item, "drivingDurationText", "driveTimeText", "durationText", "timeText")
            ?: firstPositiveDouble(listOf(item), "drivingDuration", "driveTime", "duration", "time", "hours")
                ?.let { "${formatNumber(it)} 小时" }
            ?: ""

    /**
     * Below 1000 the value stays in metres, e.g. 850 gives "850 m". From 1000 up it is shown in
     * kilometres, e.g. 12500 gives "12.5 km" and 1000 gives "1 km".
     */
    private fun formatDistanceMeters(value: Long): String =
        if (value < 1_000L) "$value m" else "${formatNumber(value / 1_000.0)} km"

    /**
     * Extracts the first year-month-day pattern and turns slashes or dots into dashes without
     * zero-padding. Without a match, the text before the first space is returned.
     */
    private fun compactDate(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null
        return Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""").find(raw)
            ?.value
            ?.replace('/', '-')
            ?.replace('.', '-')
            ?: raw.substringBefore(' ')
    }

    /**
     * Returns null, not 0, when no item reports the selected value.
     */
    private fun sumKnown(items: List<JourneyDayItem>, selector: JourneyDayItem.() -> Int?): Int? =
        items.mapNotNull(selector).takeIf { it.isNotEmpty() }?.sum()

    /**
     * A missing side counts as zero only when the other side exists; both missing give null.
     */
    private fun sumKnownCounts(first: Int?, second: Int?): Int? =
        if (first == null && second == null) null else (first ?: 0) + (second ?: 0)

    private fun statistics(data: JsonElement?): JsonElement? =
        JsonUtils.obj(data, "statistics", "statistic")

    /**
     * Arrays are returned as is. For objects, direct list keys are tried in order and then wrapper
     * keys recursively. An array found under a list key ends the search even when empty, so
     * wrappers are not consulted then.
     */
    private fun journeyItems(data: JsonElement?): List<JsonElement> {
        when (data) {
            is JsonArray -> return data
            is JsonObject -> {
                listOf("journeyList", "list", "rows", "records", "items", "journeys", "journeyData", "dateList", "dayList", "days")
                    .firstNotNullOfOrNull { key -> (data[key] as? JsonArray)?.toList() }
                    ?.let { return it }
                listOf("data", "result", "page", "payload", "routeJourney", "journey")
                    .firstNotNullOfOrNull { key -> journeyItems(data[key]).takeIf { it.isNotEmpty() } }
                    ?.let { return it }
            }
            else -> Unit
        }
        return emptyList()
    }

    /**
     * Blank strings are treated as absent so the next key or fallback applies.
     */
    private fun firstString(item: JsonElement?, vararg keys: String): String? =
        JsonUtils.string(item, *keys)?.takeIf { it.isNotBlank() }

    private fun firstBoolean(item: JsonElement?, vararg keys: String): Boolean? =
        JsonUtils.bool(item, *keys)

    /**
     * Sources are the outer loop and keys the inner one, so an earlier source beats an earlier
     * key.
     */
    private fun firstInt(items: List<JsonElement?>, vararg keys: String): Int? =
        items.firstNotNullOfOrNull { item -> keys.firstNotNullOfOrNull { key -> JsonUtils.int(item, key) } }

    /**
     * The positivity check applies after the first int is found. {"count":0,"total":5} therefore
     * yields null instead of 5.
     */
    private fun firstPositiveInt(item: JsonElement?, vararg keys: String): Int? =
        firstInt(listOf(item), *keys)?.takeIf { it > 0 }

    /**
     * Unlike firstPositiveInt, a negative value here is skipped per key, so a later key or source
     * can still supply the count.
     */
    private fun firstNonNegativeInt(
        items: List<JsonElement?>,
        vararg keys: String,
    ): Int? = items.firstNotNullOfOrNull { element ->
        keys.firstNotNullOfOrNull { key -> JsonUtils.int(element, key)?.takeIf { it >= 0 } }
    }

    private fun firstDouble(item: JsonElement?, vararg keys: String): Double? =
        firstNumber(listOf(item), keys)

    private fun firstPositiveDouble(items: List<JsonElement?>, vararg keys: String): Double? =
        firstNumber(items, keys) { it > 0.0 }

    /**
     * Values are read as text, commas are stripped, and the text is parsed. If that fails, the
     * first signed decimal inside it is used, e.g. "1,234.5 km" gives 1234.5. A value rejected by
     * acceptable moves on to the next key.
     */
    private fun firstNumber(
        items: List<JsonElement?>,
        keys: Array<out String>,
        acceptable: (Double) -> Boolean = { true },
    ): Double? = items.firstNotNullOfOrNull { item ->
        keys.firstNotNullOfOrNull { key ->
            JsonUtils.string(item, key)?.let { raw ->
                (raw.replace(",", "").toDoubleOrNull()
                    ?: Regex("-?\\d+(?:\\.\\d+)?").find(raw.replace(",", ""))?.value?.toDoubleOrNull())
                    ?.takeIf(acceptable)
            }
        }
    }

    /**
     * Prefixes the yuan sign to the digits produced by routePriceDigits.
     */
    private fun formatPrice(value: Double): String = "¥${routePriceDigits(value)}"

    /**
     * Whole numbers print without decimals. Others round to one decimal and drop a trailing zero
     * and dot, e.g. 12.5 stays "12.5" and 2.04 becomes "2".
     */
    private fun formatNumber(value: Double): String {
        if (value % 1.0 == 0.0) return value.toInt().toString()
        return String.format(Locale.CHINA, "%.1f", value).trimEnd('0').trimEnd('.')
    }
}
