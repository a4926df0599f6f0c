/*
 * Turns a RouteAccessState into the create flag and texts shown for adding a route to a trip plan.
 * The companion's from picks one of three fixed outcomes, so callers build the policy from state
 * rather than setting fields themselves.
 */
package com.talvedor.lushu.android.features.routedetail.access

internal data class RouteTripPlanAccessPolicy(
    val canCreate: Boolean,
    val statusText: String,
    val descriptionText: String,
    val actionText: String,
    val blockedTitle: String,
    val blockedMessage: String
) {
    companion object {
        /**
         * Branch order matters: canCreateTripPlan is checked before sign-in, so it wins even if
         * isSignedIn is false, and only a failed create check falls through to the login or unlock
         * case.
         */
        fun from(accessState: RouteAccessState): RouteTripPlanAccessPolicy {
            return when {
                // Blocked title and message stay empty here because nothing is blocked when
                // canCreate is true.
                accessState.canCreateTripPlan -> RouteTripPlanAccessPolicy(
                    canCreate = true,
                    statusText = "加入出行计划",
                    descriptionText = if (accessState.isFreeRoute) {
                        "这条免费线路可生成自己的计划；创建计划不等于解锁其他付费官方内容。"
                    } else {
                        "把这条已解锁官方线路生成自己的计划，按日期、人数、车辆和每天停靠点来安排。"
                    },
                    actionText = "生成",
                    blockedTitle = "",
                    blockedMessage = ""
                )

                // Signed-out users get login wording, and isFreeRoute changes only the description
                // and blocked message.
                !accessState.isSignedIn -> RouteTripPlanAccessPolicy(
                    canCreate = false,
                    statusText = "登录后加入出行计划",
                    descriptionText = if (accessState.isFreeRoute) {
                        "免费线路也需要登录后才能生成个人计划；官方内容能不能看，取决于你的账号是否已解锁。"
                    } else {
                        "登录后可继续查看预览；解锁线路后才能生成包含官方内容的出行计划。"
                    },
                    actionText = "去登录",
                    blockedTitle = "请先登录",
                    blockedMessage = if (accessState.isFreeRoute) {
                        "登录后可以把这条免费线路加入出行计划。"
                    } else {
                        "请先登录；付费线路还需要解锁后才能生成出行计划。"
                    }
                )

                else -> RouteTripPlanAccessPolicy(
                    canCreate = false,
                    statusText = "解锁后加入出行计划",
                    descriptionText = "创建计划不会解锁官方线路内容，请先解锁本条线路或开通会员后再生成。",
                    actionText = "先解锁",
                    blockedTitle = "暂不能创建出行计划",
                    blockedMessage = "当前账号尚未解锁本条付费线路。创建计划不等于解锁官方内容，请先解锁线路或开通会员。"
                )
            }
        }
    }
}
