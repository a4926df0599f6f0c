/*
 * Defines the limits used by the usage analytics state and the set of page paths it may record.
 * Route names map to slugs that are tracked as "/native/<slug>", and the four tab pages are added
 * by full path.
 */
@file:JvmName("UsageAnalyticsStateKt")

package com.talvedor.lushu.android.core.analytics

/**
 * Path recorded for app_launch and app_show events.
 */
internal const val APP_PAGE_PATH = "/native/app"

// A return to the foreground after this long in the background starts a new session.
internal const val SESSION_TIMEOUT_MS = 300_000L

/**
 * Cap on queued events; once it is reached, the oldest are evicted.
 */
internal const val MAX_PENDING_EVENTS = 100

// Pending events older than this are dropped before batching.
internal const val RETENTION_MS = 86_400_000L

/**
 * Upper bound on the events sent in one batch.
 */
internal const val MAX_EVENTS_PER_BATCH = 20

/**
 * Some keys share a slug: tripPlanBlankCreate and tripPlanCreate both track
 * /native/trip-plan-create, so those two screens count as one page.
 */
private val USAGE_DESTINATIONS = mapOf(
    "login" to "login",
    "route" to "route-detail",
    "search" to "search",
    "membership" to "membership",
    "overviewMap" to "overview-map",
    "scheduleMap" to "day-map",
    "dayDetail" to "day-detail",
    "routeMap" to "route-map",
    "routePhotos" to "route-photos",
    "textGuide" to "text-guide",
    "mapGame" to "map-game",
    "offlineDownload" to "offline-download",
    "offlineManagement" to "offline-management",
    "poiDetail" to "poi-detail",
    "poiComment" to "poi-comment",
    "activityDetail" to "activity-detail",
    "benefitDetail" to "benefit-detail",
    "activitySignup" to "activity-signup",
    "benefitSignup" to "benefit-signup",
    "tripPlans" to "trip-plans",
    "tripPlanWizard" to "trip-plan-wizard",
    "tripPlanBlankCreate" to "trip-plan-create",
    "tripPlanCreate" to "trip-plan-create",
    "tripPlanDetail" to "trip-plan-detail",
    "tripPlanOverview" to "trip-plan-map",
    "tripPlanDayMap" to "trip-plan-day-map",
    "myRoutes" to "my-routes",
    "orders" to "orders",
    "reservations" to "reservations",
    "reservation" to "reservation",
    "annualGift" to "annual-gift",
    "giftRoutes" to "gift-routes",
    "giftConfirm" to "gift-confirm",
    "giftShare" to "gift-share",
    "giftHistory" to "gift-history",
    "giftRecord" to "gift-record",
    "giftClaim" to "gift-claim",
    "giftClaimResult" to "gift-claim-result",
    "profileEdit" to "profile-edit",
    "settings" to "settings",
    "accountDelete" to "account-delete",
    "about" to "about",
    "help" to "help",
    "helpDetail" to "help-detail",
    "roadConditions" to "road-conditions",
    "roadCondition" to "road-condition",
    "roadConditionReport" to "road-report",
    "myRoadReports" to "my-road-reports",
    "web" to "web",
)

/**
 * Tab pages have no route key and are tracked by their full path.
 */
internal val USAGE_TAB_PAGES = listOf("/native/home", "/native/activities", "/native/welfare", "/native/profile")

/**
 * Any path outside this set is ignored by page.
 */
internal val USAGE_PAGE_PATHS: Set<String> = USAGE_DESTINATIONS.values.map { "/native/$it" }.toSet() + USAGE_TAB_PAGES

// Maps a navigation route template (first segment, without query) to its tracked page path.
internal fun usagePageForDestination(template: String?): String? {
    // Example: "route/42?tab=1" gives the key "route" and returns "/native/route-detail"; a null
    // template or unknown key returns null.
    val key = template?.substringBefore('/')?.substringBefore('?') ?: return null
    return USAGE_DESTINATIONS[key]?.let { "/native/$it" }
}
