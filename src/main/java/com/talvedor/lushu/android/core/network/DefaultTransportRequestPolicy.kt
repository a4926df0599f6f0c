/*
 * Sets which requests may use the default transport: any GET or HEAD, and POST only to a fixed set
 * of paths.
 */
package com.talvedor.lushu.android.core.network

object DefaultTransportRequestPolicy {
    private val allowedPostPaths = setOf(
        "/routesguides/getJourneyPath",
        "/routesguides/getJourneyPathNoLogin",
        "/routesguides/generateNavigationPoints",
        "/poi/getPoiList",
        "/poi/getPoiListNoLogin",
        "/api/v1/route-gift-claims/preview",
        "/api/v1/route-gifts",
        "/app/wechat-pay/create-order",
        "/app/wechat-pay/query-order",
    )

    fun allows(method: String, encodedPath: String): Boolean {
        if (method == "GET" || method == "HEAD") return true
        // /lx-api/poi/getPoiList and /poi/getPoiList are treated alike; PUT, DELETE, PATCH, or
        // POST to any other path gives false.
        val businessPath = encodedPath.removePrefix("/lx-api")
        return method == "POST" && businessPath in allowedPostPaths
    }
}
