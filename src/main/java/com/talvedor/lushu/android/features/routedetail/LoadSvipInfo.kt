/*
 * Supplies the billing payload for the aggregate load: it skips the request when signed out and
 * turns any non-cancellation failure into null, so a billing error does not fail the aggregate.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.JsonElement

/**
 * 未登录时不请求；已登录时经 optional 取 svipInfo 的原始数据，交给调用点解析。
 */
internal suspend fun RouteDetailViewModel.loadSvipInfo(
    isSignedIn: Boolean,
    api: PtlsApiService,
    auth: ExplicitAuthToken,
): JsonElement? {
    if (!isSignedIn) return null
    return optional { fetchSvipInfo(api, auth) }
}
