/*
 * Turns a backend response for one journey day's metrics into a typed result. It first passes
 * through any failure reported by the shared route plan check, then reads the JSON object and
 * checks it against the contract. The public entry turns a validation error into a Failure value.
 * The private overload does the field reads and the consistency checks.
 */
package com.talvedor.lushu.android.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object NativeJourneyMetricsMapper {
    fun journeyMetrics(
        response: BackendResponse,
        expectedRouteId: Int,
        expectedJourneyId: Int,
        expectedDayIndex: Int,
    ): NativeReadResult<NativeJourneyMetrics> {
        // A non-null failure from the shared check returns before response.data is read at all.
        NativeRoutePlanReadMapper.failure(response)?.let { failure ->
            return NativeReadResult.Failure(failure)
        }
        // Every require below throws IllegalArgumentException, so a contract mismatch ends up in
        // the catch branch.
        return try {
            NativeReadResult.Success(
                journeyMetrics(
                    root = response.data.metricsObject(),
                    expectedRouteId = expectedRouteId,
                    expectedJourneyId = expectedJourneyId,
                    expectedDayIndex = expectedDayIndex,
                ),
            )
        } catch (error: IllegalArgumentException) {
            // The failure has no code or request id and retryable is false. The message comes from
            // the error, with a fixed fallback text.
            NativeReadResult.Failure(
                NativeReadFailure(
                    null,
                    error.userVisibleMessage("单日指标数据格式不符合合同"),
                    false,
                    null,
                ),
            )
        }
    }

    private fun journeyMetrics(
        root: JsonObject,
        expectedRouteId: Int,
        expectedJourneyId: Int,
        expectedDayIndex: Int,
    ): NativeJourneyMetrics {
        // All three request keys must be positive; for example, dayIndex 0 is rejected before any
        // field is read.
        require(expectedRouteId > 0 && expectedJourneyId > 0 && expectedDayIndex > 0) { "单日指标请求键无效" }
        val available = root.requiredBoolean("available")
        val distanceMeters = root.optionalLong("distanceMeters")
        val distanceSource = root.optionalString("distanceSource")
        val trackPointCount = root.optionalInt("trackPointCount")
        // Track statistics are all-or-nothing. When available is true, distance, source and point
        // count must all be present. When it is false, all three must be absent, so available
        // false with distanceMeters 1200 fails the next check.
        require(!available || (distanceMeters != null && distanceSource != null && trackPointCount != null)) { "单日指标可用时必须返回完整轨迹统计" }
        require(available || (distanceMeters == null && distanceSource == null && trackPointCount == null)) { "单日指标不可用时不得返回部分轨迹统计" }
        // Only null or "KML_POLYLINE" is accepted as the distance source.
        require(distanceSource == null || distanceSource == "KML_POLYLINE") { "单日指标距离来源不符合合同" }
        val routeId = root.requiredInt("routeId")
        val journeyId = root.requiredInt("journeyId")
        val dayIndex = root.requiredInt("dayIndex")
        val dayCount = root.requiredInt("dayCount")
        val poiCount = root.requiredInt("poiCount")
        val guideWordCount = root.optionalInt("guideWordCount")
        // A missing key gives Kotlin null, which is not JsonNull, so photoCount must be present
        // and explicitly null.
        require(root["photoCount"] is JsonNull) { "单日指标 photoCount 必须为 null" }
        // The returned keys must equal the requested ones, which rejects a response meant for
        // another route, journey or day.
        require(
            routeId == expectedRouteId &&
                journeyId == expectedJourneyId &&
                dayIndex == expectedDayIndex,
        ) { "单日指标响应与当前选中行程不匹配" }
        // The count is fixed at 1 because these metrics cover one day.
        require(dayCount == 1) { "单日指标 dayCount 必须为 1" }
        require(
            poiCount >= 0 &&
                (distanceMeters == null || distanceMeters >= 0L) &&
                (trackPointCount == null || trackPointCount >= 0) &&
                (guideWordCount == null || guideWordCount >= 0),
        ) { "单日指标不能包含负数" }
        // updatedAt may be absent, but version is required.
        return NativeJourneyMetrics(
            routeId = routeId,
            journeyId = journeyId,
            dayIndex = dayIndex,
            available = available,
            distanceMeters = distanceMeters,
            distanceSource = distanceSource,
            trackPointCount = trackPointCount,
            dayCount = dayCount,
            poiCount = poiCount,
            guideWordCount = guideWordCount,
            updatedAt = root.optionalString("updatedAt"),
            version = root.requiredString("version"),
        )
    }
}
