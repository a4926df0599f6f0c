/*
 * Turns a route's entitlement, access, sign-in and length flags into the three strings shown on
 * its detail screen: a badge, an access label and a primary action. The `when` in `from` takes the
 * first branch that matches, so the order of the checks decides which state wins. In the locked
 * branches the badge comes from `lockedHeroBadge`, which tests short line and then day count in
 * the same order as the branches here.
 */
package com.talvedor.lushu.android.features.routedetail

data class RouteDetailPresentation(
    val badge: String,
    val accessLabel: String,
    val primaryAction: String
) {
    companion object {
        /**
         * An expired entitlement is checked first, so it wins even when `hasAccess` is also true.
         */
        fun from(route: RouteDetailData): RouteDetailPresentation = when {
            route.entitlementPhase == RouteEntitlementPhase.Expired -> {
                RouteDetailPresentation(
                    badge = "已到期",
                    accessLabel = "已到期",
                    primaryAction = "恢复完整权益"
                )
            }

            route.hasAccess && route.isFreeRoute -> {
                RouteDetailPresentation(
                    badge = "免费线路",
                    accessLabel = "已解锁",
                    primaryAction = "查看全程地图"
                )
            }

            route.hasAccess -> {
                RouteDetailPresentation(
                    badge = "已解锁",
                    accessLabel = "已解锁",
                    primaryAction = "查看全程地图"
                )
            }

            // This applies only to signed-out users without access. A signed-in user on a free
            // route who still lacks access falls through to the locked branches below.
            !route.isSignedIn && route.isFreeRoute -> {
                RouteDetailPresentation(
                    badge = "免费线路",
                    accessLabel = "登录后可看",
                    primaryAction = "登录免费查看"
                )
            }

            // Short lines are tested before day count, so a one-day short line gets this action
            // and not the one-day action.
            route.isShortLine -> {
                RouteDetailPresentation(
                    badge = lockedHeroBadge(route),
                    accessLabel = "未解锁",
                    primaryAction = "解锁全部玩法"
                )
            }

            route.totalDayCount == 1 -> {
                RouteDetailPresentation(
                    badge = lockedHeroBadge(route),
                    accessLabel = "未解锁",
                    primaryAction = "解锁这条线路"
                )
            }

            else -> {
                // Any route that is not a short line and whose day count is not 1 lands here,
                // including a count of 0.
                RouteDetailPresentation(
                    badge = lockedHeroBadge(route),
                    accessLabel = "未解锁",
                    primaryAction = "解锁完整攻略"
                )
            }
        }
    }
}
