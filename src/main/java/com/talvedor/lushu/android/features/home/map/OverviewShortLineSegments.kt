/*
 * Turns the path field of a JSON payload into drawable polyline segments, handing each value's
 * coordinate parsing to RoutePathParser.coords.
 */
package com.talvedor.lushu.android.features.home.map

import com.talvedor.lushu.android.features.routedetail.maps.RoutePathParser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 解析 data.path：
 * 键控对象（如 `{"1": [...], "2": [...]}`）按数字键排序（非数字键排在最后）逐段解析；
 * 其他形态整体解析为一段。只保留至少两个点的段。
 */
fun overviewShortLineSegments(data: JsonElement?): List<List<DoubleArray>> {
    // Non-object data or a missing path yields an empty list rather than an error.
    val obj = data as? JsonObject ?: return emptyList()
    val pathVal = obj["path"] ?: return emptyList()
    // Numeric keys compare as numbers, so keys "10", "2", "a" come out as "2", "10", "a".
    return when (pathVal) {
        is JsonObject -> pathVal.keys
            .sortedWith(
                compareBy({ it.toIntOrNull() == null }, { it.toIntOrNull() ?: 0 }, { it })
            )
            .mapNotNull { k -> RoutePathParser.coords(pathVal[k]).takeIf { it.size >= 2 } }
        else -> {
            val pts = RoutePathParser.coords(pathVal)
            if (pts.size >= 2) listOf(pts) else emptyList()
        }
    }
}
