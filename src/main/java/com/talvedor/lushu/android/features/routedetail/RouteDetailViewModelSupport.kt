/*
 * Pure helpers for route detail: they classify entitlement status into phases, downgrade access
 * for expired paid routes, mask locked journey days, gate journey metrics, and build refresh
 * feedback and price text. RouteDetailViewModel and finishEntitlementRefresh call the refresh
 * helpers after each load.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.ui.components.OperationFeedbackType
import java.math.BigDecimal
import java.math.RoundingMode

internal const val ROUTE_PHOTO_PREVIEW_LIMIT = 12

/**
 * APP 既没资格露简介、详情里也没有图，才算"真·无介绍"。
 */
fun routeIntroGenuinelyAbsent(introRichContentAvailable: Boolean?, detailImageURL: String?): Boolean =
    introRichContentAvailable == false && detailImageURL == null

internal fun routeEntitlementPhase(status: String?, remainingDays: Int?): RouteEntitlementPhase {
    val normalizedStatus = status.orEmpty().uppercase()
    // Order matters: a remainingDays of -1 gives Expired even with status ACTIVE, 0 to 30 gives
    // Expiring, 45 with an unknown status gives Active, and null days with an unknown status give
    // Unknown; status matching ignores case.
    return when {
        normalizedStatus == "EXPIRED" || (remainingDays != null && remainingDays < 0) -> RouteEntitlementPhase.Expired
        normalizedStatus == "EXPIRING" || (remainingDays != null && remainingDays in 0..30) -> RouteEntitlementPhase.Expiring
        normalizedStatus in setOf("ACTIVE", "PERMANENT", "LIFETIME", "VALID") || remainingDays != null -> RouteEntitlementPhase.Active
        else -> RouteEntitlementPhase.Unknown
    }
}

internal fun routeAccessAfterEntitlementPhase(
    base: RouteAccessState,
    phase: RouteEntitlementPhase,
    isFreeRoute: Boolean,
    isSignedIn: Boolean,
): RouteAccessState =
    if (phase == RouteEntitlementPhase.Expired && !isFreeRoute) {
        RouteAccessState.preview(isSignedIn, false)
    } else {
        base
    }

internal fun visibleJourneyDays(
    days: List<JourneyDayItem>,
    hasAccess: Boolean,
    firstDayFullPreview: Boolean = false,
): List<JourneyDayItem> =
    when {
        hasAccess -> {
            days.map { it.copy(firstDayFullPreview = false) }
        }
        // The first-day preview applies only when exactly one day is unlocked; that day is flagged
        // and every other day is not.
        firstDayFullPreview && days.count { !it.locked } == 1 -> {
            days.map { it.copy(firstDayFullPreview = !it.locked) }
        }
        else -> {
            // 无权查看：清空正文与详情字段并标记为锁定
            days.map {
                // A positional copy: the eighth field becomes empty, the tenth to twelfth become
                // null, the seventeenth becomes true and the nineteenth false, so it depends on
                // JourneyDayItem's constructor order.
                it.copy(
                    it.component1(), it.component2(), it.component3(), it.component4(), it.component5(),
                    it.component6(), it.component7(), "", it.component9(), null, null, null,
                    it.component13(), it.component14(), it.component15(), it.component16(), true,
                    it.component18(), false,
                )
            }
        }
    }

/**
 * 只有已验证的原生 routeId、用户有权看当天（非首日全量预览）且当天 journeyType 为 1 时，
 * 才返回 routeId，否则为 null。
 */
internal fun verifiedNativeRouteIdForJourneyMetrics(
    route: RouteDetailData,
    day: JourneyDayItem,
): Int? =
    route.routeId.takeIf {
        route.hasVerifiedNativeRouteId &&
            route.hasAccess &&
            route.hasDayAccess(day) &&
            !day.firstDayFullPreview &&
            day.journeyType == 1
    }

/**
 * 这次刷新是不是真的重新加载成功了：必须有一次成功加载（非空）且与点击瞬间记录的不同。
 */
internal fun entitlementRefreshActuallyReloaded(
    loadedAtBefore: Long?,
    loadedAtAfter: Long?,
): Boolean =
    loadedAtAfter != null && (loadedAtBefore == null || loadedAtAfter != loadedAtBefore)

/** 价格展示串：最多两位小数（四舍五入）、去尾零。 */
internal fun routePriceDigits(value: Double): String =
    BigDecimal(value.toString())
        .setScale(2, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()

/**
 * Access gives a success toast; no access gives a warning that suggests refreshing again later
 * after payment.
 */
internal fun entitlementRefreshFeedback(hasAccess: Boolean): Pair<String, OperationFeedbackType> =
    if (hasAccess) {
        "已刷新，这条线路已解锁" to OperationFeedbackType.Success
    } else {
        "已刷新，暂时还没查到这条线路的解锁记录。刚付完款的话，稍等一会儿再刷新" to OperationFeedbackType.Warning
    }

/**
 * Keeps content only when something is shown and its key equals the requested one.
 */
internal fun shouldKeepLoadedWhenOfflineReloadFails(
    displayedKey: RouteDetailLoadKey?,
    requestedKey: RouteDetailLoadKey,
): Boolean = displayedKey != null && displayedKey == requestedKey
