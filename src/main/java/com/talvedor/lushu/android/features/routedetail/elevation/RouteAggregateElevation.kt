package com.talvedor.lushu.android.features.routedetail.elevation

import com.talvedor.lushu.android.core.network.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The whole route's profile; dayStartsKm holds where day 2, 3 and so on begin, which the chart
 * marks as D2, D3 and so on.
 */
data class RouteAggregateElevation(
    val routeId: Int,
    val profile: RouteElevationProfile,
    val dayStartsKm: List<Double> = emptyList(),
)

object RouteAggregateElevationMapper {
    /** The profile fields plus dayStartsKm; a payload that is no profile, or names another route, throws. */
    fun map(data: JsonElement?, routeId: Int): RouteAggregateElevation {
        val root = data as? JsonObject ?: error("全程海拔数据暂不可用")
        JsonUtils.int(root, "routeId")?.let { check(it == routeId) { "全程海拔数据暂不可用" } }
        val profile = RouteElevationProfileMapper.profile(root) ?: error("全程海拔数据暂不可用")
        val starts = JsonUtils.array(root["dayStartsKm"]).mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() }
        return RouteAggregateElevation(routeId, profile, starts)
    }
}
