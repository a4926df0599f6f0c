/*
 * Builds the offline download route path. The title is URI-encoded so spaces or '&' cannot split
 * the query string.
 */
package com.talvedor.lushu.android.features.offline

import android.net.Uri

// 仅当 native routeId 已校验且 routeId 与 guideId 均为正数时才生成离线下载页路由。
internal fun offlineDownloadDestination(
    nativeRouteId: Int,
    guideId: Int,
    hasVerifiedNativeRouteId: Boolean,
    title: String,
    sessionIdentity: Long,
): String? =
    if (hasVerifiedNativeRouteId && nativeRouteId > 0 && guideId > 0) {
        "offlineDownload/$nativeRouteId?guideId=$guideId&title=${Uri.encode(title)}&sessionIdentity=$sessionIdentity"
    } else {
        null
    }
