package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService
import kotlinx.serialization.json.JsonElement

/**
 * 只取 svipInfo 响应的 data；响应不成功时返回 null。
 */
internal suspend fun fetchSvipInfo(
    api: PtlsApiService,
    auth: ExplicitAuthToken,
): JsonElement? = api.svipInfo(auth).takeIf { it.isSuccess }?.data
