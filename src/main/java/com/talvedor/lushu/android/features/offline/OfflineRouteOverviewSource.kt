/*
 * Rebuilds a route overview from a downloaded offline package after the online load has failed.
 * Both read and readNicheItem open a reader through readyReader, which returns one only when
 * OfflineRouteAccess reports the package Ready. build then uses that reader to fetch the main day
 * track, the two journey lists and the POI files. Each read is Ready, Missing, Malformed or
 * ReadFailed. Missing becomes an empty list, while Malformed and ReadFailed also attach a
 * redownload message to the matching part of OfflineRouteOverviewData.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapPayload
import com.talvedor.lushu.android.features.routedetail.maps.MapGameDay
import com.talvedor.lushu.android.features.routedetail.maps.MapGameDayMapper
import com.talvedor.lushu.android.features.routedetail.maps.MapGameNicheItem
import com.talvedor.lushu.android.features.routedetail.maps.NicheLoadStatus
import com.talvedor.lushu.android.features.routedetail.maps.RoutePathParser
import com.talvedor.lushu.android.features.routedetail.maps.nichePoiLoadMessage
import com.talvedor.lushu.android.features.routedetail.maps.nicheRouteFrom
import com.talvedor.lushu.android.features.routedetail.maps.parseRoutePoiPoints

internal object OfflineRouteOverviewSource {
    fun read(
        context: Context,
        routeId: Int,
        mainJourneyId: String,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): OfflineRouteOverviewData? {
        // The package is consulted only after an offline failure and with a non-blank main journey
        // id; in every other case the result is null.
        if (!isOfflineFailure || mainJourneyId.isBlank()) return null
        val reader = readyReader(context, routeId, nowMillis, signedIn) ?: return null
        return build(reader, mainJourneyId)
    }

    /**
     * Only the main day track is required. Every other file is optional and falls back to an empty
     * list, with a message when its read result is damaged.
     */
    internal fun build(reader: OfflinePackageReader, mainJourneyId: String): OfflineRouteOverviewData? {
        val dayTrackResult = reader.jsonResult(OfflineFileRole.DAY_TRACK, journeyId = mainJourneyId)
        val dayTrackJson = (dayTrackResult as? OfflineJsonReadResult.Ready)?.value ?: return null
        val path = RoutePathParser.parse(dayTrackJson)
        // A track with fewer than two coordinates cannot form a line, so a one-point track gives
        // null, the same as a missing track.
        if (path == null || path.coords.size < 2) return null
        // The list read with journeyType 1 feeds preDays and the one read with 2 feeds nicheDays;
        // a list that is not Ready becomes empty.
        val preDayListResult = reader.jsonResult(OfflineFileRole.JOURNEY_LIST, journeyType = 1)
        val preDays = (preDayListResult as? OfflineJsonReadResult.Ready)?.value
            ?.let(MapGameDayMapper::map)
            .orEmpty()
        val nicheDayListResult = reader.jsonResult(OfflineFileRole.JOURNEY_LIST, journeyType = 2)
        val nicheDays = (nicheDayListResult as? OfflineJsonReadResult.Ready)?.value
            ?.let(MapGameDayMapper::map)
            .orEmpty()
        val poiListResult = reader.jsonResult(OfflineFileRole.POI_LIST)
        var damagedPoi = false
        // Without a route-wide POI list, gather the per-day POI files of the pre days instead.
        val poiPoints = (poiListResult as? OfflineJsonReadResult.Ready)
            ?.value
            ?.let(::parseRoutePoiPoints)
            .orEmpty()
            .ifEmpty {
                // This runs only when the route-wide list is not Ready or parses to no points.
                // Per-day files may repeat a POI, so points are deduplicated by id and the first
                // occurrence is kept. For example, ids 7, 9 on one day and 9, 4 on the next give
                // 7, 9, 4.
                preDays.flatMap { day ->
                    when (
                        val result = reader.jsonResult(
                            OfflineFileRole.DAY_POIS,
                            journeyType = day.journeyType,
                            journeyId = day.id,
                        )
                    ) {
                        is OfflineJsonReadResult.Ready -> parseRoutePoiPoints(result.value)
                        // A missing day file adds nothing and is not flagged as damage.
                        OfflineJsonReadResult.Missing -> emptyList()
                        OfflineJsonReadResult.Malformed,
                        OfflineJsonReadResult.ReadFailed,
                        -> {
                            // This flag lets poiMessage report damaged per-day files, which the
                            // route-wide result alone would not reveal.
                            damagedPoi = true
                            emptyList()
                        }
                    }
                }.distinctBy { point -> point.id }
            }
        // Each niche day is built on its own, so one unreadable day becomes a FAILED item and does
        // not drop the whole overview.
        val nicheItems = nicheDays.map { day -> buildNicheItem(reader, day) }
        return OfflineRouteOverviewData(
            payload = JourneyDayMapPayload(path.coords, poiPoints),
            daySegments = path.daySegments.takeIf { segments -> segments.size >= 2 }.orEmpty(),
            recommendedDays = preDays,
            nicheItems = nicheItems,
            dayMessage = "离线行程列表无法读取，请重新下载".takeIf {
                // A Missing pre list gives no message; only Malformed or ReadFailed does.
                isDamaged(preDayListResult)
            },
            poiMessage = if (
                isDamaged(poiListResult) || damagedPoi
            ) {
                "部分离线游玩点无法读取，请重新下载"
            } else {
                null
            },
            nicheMessage = if (isDamaged(nicheDayListResult)) {
                "离线小众玩法列表无法读取，请重新下载"
            } else {
                // When the niche list reads cleanly, the message depends on how many items have
                // poiFailed set. For example, three niche days with one unreadable POI file pass
                // 1.
                nichePoiLoadMessage(nicheItems.count { it.poiFailed })
            },
        )
    }

    /**
     * Loads one niche day on its own, opening the package the same way as read but without the
     * offline-failure check. It returns null if the package is not Ready.
     */
    fun readNicheItem(
        context: Context,
        routeId: Int,
        day: MapGameDay,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): MapGameNicheItem? {
        val reader = readyReader(context, routeId, nowMillis, signedIn) ?: return null
        return buildNicheItem(reader, day)
    }

    /**
     * Reads the day's track and POI file, both keyed by its journeyType and id; any result that is
     * not Ready becomes an empty list.
     */
    private fun buildNicheItem(reader: OfflinePackageReader, day: MapGameDay): MapGameNicheItem {
        val trackResult = reader.jsonResult(
            OfflineFileRole.DAY_TRACK,
            journeyType = day.journeyType,
            journeyId = day.id,
        )
        val coords = (trackResult as? OfflineJsonReadResult.Ready)?.value
            ?.let(RoutePathParser::coords)
            .orEmpty()
        val poiResult = reader.jsonResult(
            OfflineFileRole.DAY_POIS,
            journeyType = day.journeyType,
            journeyId = day.id,
        )
        val pois = (poiResult as? OfflineJsonReadResult.Ready)?.value
            ?.let(::parseRoutePoiPoints)
            .orEmpty()
        // Here poiFailed is true for a Missing POI file too, unlike the per-day POI gathering in
        // build, where Missing is not damage.
        nicheRouteFrom(day, coords, pois)?.let { route ->
            return MapGameNicheItem(
                day = day,
                status = NicheLoadStatus.READY,
                route = route,
                poiFailed = poiResult !is OfflineJsonReadResult.Ready,
            )
        }
        // Reached when nicheRouteFrom returns null for the loaded coordinates and points.
        return MapGameNicheItem(day, NicheLoadStatus.FAILED)
    }

    /**
     * Every open result other than Ready collapses to null, so callers cannot tell why the package
     * was unavailable.
     */
    private fun readyReader(
        context: Context,
        routeId: Int,
        nowMillis: Long,
        signedIn: Boolean,
    ): OfflinePackageReader? =
        (OfflineRouteAccess.openForGuideId(context, routeId, nowMillis, signedIn)
            as? OfflineOpenResult.Ready)
            ?.reader

    /**
     * Missing is not counted as damage, so absent optional files raise no message.
     */
    private fun isDamaged(result: OfflineJsonReadResult): Boolean =
        result == OfflineJsonReadResult.Malformed || result == OfflineJsonReadResult.ReadFailed
}
