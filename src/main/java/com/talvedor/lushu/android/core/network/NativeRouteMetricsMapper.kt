/*
 * Turns a backend response into route metrics or a read failure. A non-zero response code takes
 * the shared plan-read failure path. Otherwise the data object is validated field by field. Any
 * IllegalArgumentException from the contract helpers or from require becomes a non-retryable
 * failure with no code or request id.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonObject

object NativeRouteMetricsMapper {
    fun routeMetrics(response: BackendResponse): NativeReadResult<NativeRouteMetrics> {
        // Runs before any parsing, so an error response never reaches the payload rules even when
        // its data is malformed.
        NativeRoutePlanReadMapper.failure(response)?.let {
            return NativeReadResult.Failure(it)
        }
        return try {
            NativeReadResult.Success(routeMetrics(response.data.metricsObject()))
        } catch (error: IllegalArgumentException) {
            NativeReadResult.Failure(
                NativeReadFailure(
                    code = null,
                    message = error.userVisibleMessage("线路指标数据格式不符合合同"),
                    retryable = false,
                    requestId = null,
                ),
            )
        }
    }

    private fun routeMetrics(root: JsonObject): NativeRouteMetrics {
        val available = root.requiredMetricsBoolean("available")
        val distanceMeters = root.optionalLong("distanceMeters")
        val distanceSource = root.optionalString("distanceSource")
        val trackPointCount = root.optionalInt("trackPointCount")
        // The availability flag governs all three track fields together. When available is true,
        // all three must be present; when it is false, all three must be absent. A payload with
        // only distanceMeters fails either way.
        require(
            !available ||
                distanceMeters != null &&
                distanceSource != null &&
                trackPointCount != null,
        ) { "线路指标可用时必须返回完整轨迹统计" }
        require(
            available ||
                distanceMeters == null &&
                distanceSource == null &&
                trackPointCount == null,
        ) { "线路指标不可用时不得返回部分轨迹统计" }
        // Any other distance source is rejected, whether or not metrics are available.
        require(distanceSource == null || distanceSource == "KML_POLYLINE") {
            "线路指标距离来源不符合合同"
        }
        val routeId = root.requiredMetricsInt("routeId")
        val dayCount = root.requiredMetricsInt("dayCount")
        val poiCount = root.requiredMetricsInt("poiCount")
        val photoCount = root.requiredMetricsInt("photoCount")
        val guideWordCount = root.optionalInt("guideWordCount")
        // Runs after every field is read. A routeId of 0 is invalid while zero counts pass, and
        // nullable counts are checked only when present.
        require(
            routeId > 0 &&
                dayCount >= 0 &&
                poiCount >= 0 &&
                photoCount >= 0 &&
                (distanceMeters == null || distanceMeters >= 0) &&
                (trackPointCount == null || trackPointCount >= 0) &&
                (guideWordCount == null || guideWordCount >= 0),
        ) { "线路指标不能包含负数或无效线路标识" }
        return NativeRouteMetrics(
            routeId = routeId,
            available = available,
            distanceMeters = distanceMeters,
            distanceSource = distanceSource,
            trackPointCount = trackPointCount,
            dayCount = dayCount,
            poiCount = poiCount,
            photoCount = photoCount,
            guideWordCount = guideWordCount,
            updatedAt = root.optionalString("updatedAt"),
            version = root.requiredMetricsString("version"),
        )
    }
}
