/*
 * Decides which backend paths take a JSON request body: any path under one of the listed prefixes,
 * or exactly one of three routesguides paths.
 */
package com.talvedor.lushu.android.core.network

object ContentTypePolicy {
    private val jsonPrefixes = listOf(
        "/api/",
        "/poi/",
        "/iap/",
        "/card/",
        "/home/",
        "/selfdriving/",
        "/partners/",
        "/app/",
        "/wepay/",
        "/huazhuhui/",
    )

    private val jsonExactPaths = setOf(
        "/routesguides/getJourneyPath",
        "/routesguides/getJourneyPathNoLogin",
        "/routesguides/generateNavigationPoints",
    )

    /**
     * Each prefix ends in a slash, so /api/v1/x matches but /apix does not; exact paths must match
     * in full.
     */
    fun isJsonBody(businessPath: String): Boolean {
        return jsonPrefixes.any { businessPath.startsWith(it) } || businessPath in jsonExactPaths
    }
}
