/*
 * Fetches a guide's route detail as JSON and unwraps it with dataOrThrow; null data raises an
 * IllegalStateException through error.
 */
package com.talvedor.lushu.android.features.routedetail

import com.talvedor.lushu.android.core.network.ExplicitAuthToken
import com.talvedor.lushu.android.core.network.PtlsApiService

import kotlinx.serialization.json.JsonElement

internal suspend fun fetchRouteDetail(
    api: PtlsApiService,
    guideId: Int,
    auth: ExplicitAuthToken?,
): JsonElement =
    api
        .routeDetail(guideId, auth)
        .dataOrThrow() ?: error("线路详情数据为空")
