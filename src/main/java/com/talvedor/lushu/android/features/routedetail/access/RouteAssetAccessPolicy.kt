/*
 * Works out what a route detail screen may show or save for a route's map image and text guide, by
 * combining the route's access state with switches from the security config. Each property is
 * recomputed on every read. Saving the PDF requires online viewing of the guide, and saving the
 * map requires full access; both also require the verified save policy.
 */
package com.talvedor.lushu.android.features.routedetail.access

class RouteAssetAccessPolicy(
    private val route: RouteAssetRouteInfo,
    private val tileConfig: RouteMapTileConfig?,
    private val securityConfig: ContentAssetSecurityConfig,
) {
    val hasFullAccess: Boolean
        get() = route.accessState.hasAccess

    val mapPreviewUrl: String?
        get() = route.routeMapPreviewUrl

    val canSaveRouteMap: Boolean
        get() = hasFullAccess &&
            !route.routeMapOriginalUrl.isNullOrBlank() &&
            securityConfig.verifiedSavePolicy &&
            securityConfig.routeMapOriginalSaveEnabled

    val canViewTextGuideOnline: Boolean
        get() = route.isPDFIncluded && hasFullAccess && securityConfig.pdfPreviewEnabled

    val canSavePDF: Boolean
        get() = canViewTextGuideOnline &&
            securityConfig.verifiedSavePolicy &&
            securityConfig.pdfSaveEnabled

    /**
     * Branches are checked in order, so a route with no guide always gets the first message. For
     * example, a signed-out user on a free route that has a guide but no access gets the sign-in
     * prompt.
     */
    val textGuideSubtitle: String
        get() = when {
            !route.isPDFIncluded -> "当前线路暂无全程攻略。"
            hasFullAccess && !securityConfig.pdfPreviewEnabled -> "当前全程攻略在线查看暂未开放。"
            hasFullAccess -> "沿线玩法、吃住建议和自驾提醒都能在这里查看。"
            isAnonymousFreeLine -> "登录后查看完整全程攻略。"
            else -> "解锁后查看完整全程攻略。"
        }

    /**
     * With full access and preview enabled, this falls through to the unlock title, so it only
     * fits the locked or closed states.
     */
    val textGuideLockedTitle: String
        get() = when {
            hasFullAccess && !securityConfig.pdfPreviewEnabled -> "全程攻略暂未开放"
            isAnonymousFreeLine -> "登录查看全程攻略"
            else -> "解锁全程攻略"
        }

    private val isAnonymousFreeLine: Boolean
        get() = !route.accessState.isSignedIn && route.accessState.isFreeRoute
}
