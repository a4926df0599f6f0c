/*
 * Holds the state a route detail screen reads and derives access decisions from it. Sign-in and
 * access flags come from accessState, while the day-level checks combine route access with each
 * JourneyDayItem's own flags. canOpenJourney builds on hasDayAccess and isMinorJourney, and the
 * count and locked-number helpers switch between the main day list and minorJourney depending on
 * whether the day's id appears among minorJourney's days.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.image.ImageAssetSelection
import com.talvedor.lushu.android.core.network.NativeRouteMetrics
import com.talvedor.lushu.android.core.network.RouteTagGroup
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState

data class RouteDetailData(
    val id: Int,
    val routeId: Int = id,
    val hasVerifiedNativeRouteId: Boolean = false,
    val mainJourneyId: String?,
    val title: String,
    val subtitle: String,
    val coverURL: String?,
    val coverImage: ImageAssetSelection? = null,
    val priceText: String,
    val isFreeRoute: Boolean,
    val isPDFIncluded: Boolean,
    val routeMapPreviewURL: String?,
    val routeMapPreviewAspectRatio: Float? = null,
    val routeMapOriginalURL: String?,
    val previewDays: List<JourneyDayItem>,
    val totalDayCount: Int,
    val accessState: RouteAccessState,
    val routeEntitlementEndDateText: String? = null,
    val entitlementStatus: String? = null,
    val remainingDays: Int? = null,
    val introText: String = "",
    val introBlocks: List<RouteIntroBlock> = emptyList(),
    val detailImageURL: String? = null,
    val introRichContentAvailable: Boolean? = null,
    val seasonText: String? = null,
    val regionText: String? = null,
    val tagGroups: List<RouteTagGroup> = emptyList(),
    val distanceKm: Double? = null,
    val poiCount: Int? = null,
    val wordCount: Int? = null,
    val routeMetrics: NativeRouteMetrics? = null,
    val updatedAtText: String? = null,
    val isShortLine: Boolean = false,
    val photoImages: List<ImageAssetSelection> = emptyList(),
    val photoTotal: Int = 0,
    val hasDetailImages: Boolean = false,
    val hasHighResolutionMap: Boolean = false,
    val memberPriceText: String? = null,
    val lockedSummary: JourneyLockedSummary? = null,
    val firstDayFullPreview: Boolean = false,
    val minorJourney: RouteMinorJourney? = null,
    val offlineState: RouteDetailOfflineState? = null,
) {
    val isSignedIn: Boolean get() = accessState.isSignedIn
    val hasAccess: Boolean get() = accessState.hasAccess
    // Recomputed on every read from entitlementStatus and remainingDays.
    val entitlementPhase: RouteEntitlementPhase
        get() = routeEntitlementPhase(entitlementStatus, remainingDays)

    /** 唯一标记为完整预览的 DAY；没有或有多个时为 null。 */
    val fullPreviewDay: JourneyDayItem?
        get() = previewDays.singleOrNull { it.firstDayFullPreview }

    // Day indexes of the locked preview days, kept in previewDays order.
    val lockedDayNumbers: List<Int>
        get() = previewDays.filter { it.locked }.map { it.dayIndex }

    // A day the directory does not confirm, or that is locked, is refused even with full access.
    // Otherwise a day without route access opens only if it is the full-preview day and its
    // journeyType is 1 or null, so a preview day with journeyType 2 stays closed.
    fun hasDayAccess(day: JourneyDayItem): Boolean {
        if (!day.directoryAuthoritative || day.locked) return false
        if (hasAccess) return true
        return day.firstDayFullPreview && (day.journeyType ?: 1) == 1
    }

    // Matches by day id, and is false when minorJourney or its days are null.
    fun isMinorJourney(day: JourneyDayItem): Boolean {
        return minorJourney?.days?.any { it.id == day.id } == true
    }

    // Minor-journey days ignore the free preview: a full-preview day listed in minorJourney opens
    // only when hasAccess is true.
    fun canOpenJourney(day: JourneyDayItem): Boolean {
        if (!hasDayAccess(day)) return false
        if (isMinorJourney(day)) return hasAccess
        return true
    }

    fun journeyTotalCount(day: JourneyDayItem): Int {
        return if (isMinorJourney(day)) minorJourney?.totalCount ?: 0 else totalDayCount
    }

    // Uses the minor journey's locked numbers when the day belongs to it, or an empty list if it
    // reports none.
    fun lockedJourneyNumbers(day: JourneyDayItem): List<Int> {
        return if (isMinorJourney(day)) {
            minorJourney?.lockedDayNumbers ?: emptyList()
        } else {
            lockedDayNumbers
        }
    }
}
