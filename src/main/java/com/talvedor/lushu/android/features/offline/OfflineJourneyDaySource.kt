/*
 * Serves one journey day's detail, map track with points of interest, and elevation profile from a
 * downloaded offline package, but only when the caller passes isOfflineFailure as true. Each
 * public read method opens a package reader through OfflineRouteAccess and returns null unless the
 * open result is Ready. It then hands the reader to an internal builder that reads a JSON file
 * role keyed by journey type and id and maps it. The builders take the reader directly and need no
 * Context. Default parameters read the clock and the token store at call time.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationProfile
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationProfileMapper
import com.talvedor.lushu.android.features.routedetail.elevation.RouteElevationSelection
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDetailMapper
import com.talvedor.lushu.android.features.routedetail.journey.JourneyDetailPayload
import com.talvedor.lushu.android.features.routedetail.maps.JourneyDayMapPayload
import com.talvedor.lushu.android.features.routedetail.maps.parseRoutePoiPoints
import com.talvedor.lushu.android.features.routedetail.maps.RoutePathParser

object OfflineJourneyDaySource {

    fun readDayDetail(
        context: Context,
        routeId: Int,
        journeyType: Int,
        journeyId: String,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): JourneyDetailPayload? {
        // Returns null at once, so no package is opened unless isOfflineFailure is true.
        if (!isOfflineFailure) return null
        // routeId is looked up as a guide id here, unlike readDayElevation, which opens by native
        // route id; any non-Ready open result gives null.
        val reader = openReadyForGuide(context, routeId, nowMillis, signedIn) ?: return null
        return buildDayDetail(reader, journeyType, journeyId)
    }

    internal fun buildDayDetail(
        reader: OfflinePackageReader,
        journeyType: Int,
        journeyId: String,
    ): JourneyDetailPayload? =
        when (val result = reader.jsonResult(OfflineFileRole.DAY_DETAIL, journeyType, journeyId)) {
            is OfflineJsonReadResult.Ready -> JourneyDetailMapper.map(result.value)
            // Every non-Ready outcome becomes null, so callers cannot tell a missing file from a
            // damaged one.
            OfflineJsonReadResult.Missing,
            OfflineJsonReadResult.Malformed,
            OfflineJsonReadResult.ReadFailed,
            -> null
        }

    fun readDayMap(
        context: Context,
        routeId: Int,
        journeyType: Int,
        journeyId: String,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): JourneyDayMapPayload? {
        if (!isOfflineFailure) return null
        val reader = openReadyForGuide(context, routeId, nowMillis, signedIn) ?: return null
        return build(reader, journeyType, journeyId)
    }

    internal fun build(
        reader: OfflinePackageReader,
        journeyType: Int,
        journeyId: String,
    ): JourneyDayMapPayload? {
        // The track is read first; a missing, malformed or unreadable track gives an empty path
        // and so a null map.
        val trackResult = reader.jsonResult(OfflineFileRole.DAY_TRACK, journeyType, journeyId)
        val path = (trackResult as? OfflineJsonReadResult.Ready)?.value
            ?.let(RoutePathParser::coords)
            .orEmpty()
        // A polyline needs at least two points; for example, a single parsed coordinate returns
        // null before the POI file is read.
        if (path.size < 2) return null
        val pois = when (val poiResult = reader.jsonResult(OfflineFileRole.DAY_POIS, journeyType, journeyId)) {
            is OfflineJsonReadResult.Ready -> parseRoutePoiPoints(poiResult.value)
            // A missing POI file is tolerated and yields a map with only the polyline, while a
            // malformed or unreadable one discards the whole map.
            OfflineJsonReadResult.Missing -> emptyList()
            OfflineJsonReadResult.Malformed,
            OfflineJsonReadResult.ReadFailed,
            -> return null
        }
        return JourneyDayMapPayload(polyline = path, poiPoints = pois)
    }

    fun readDayElevation(
        context: Context,
        selection: RouteElevationSelection,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): RouteElevationProfile? {
        if (!isOfflineFailure) return null
        val reader = openReadyForNativeRoute(context, selection.routeId, nowMillis, signedIn)
            ?: return null
        return build(reader, selection)
    }

    /**
     * Elevation is always looked up with journey type 1 and the selection's journeyId turned into
     * a string; any non-Ready result gives null.
     */
    internal fun build(
        reader: OfflinePackageReader,
        selection: RouteElevationSelection,
    ): RouteElevationProfile? =
        when (
            val result = reader.jsonResult(
                OfflineFileRole.DAY_ELEVATION,
                1,
                selection.journeyId.toString(),
            )
        ) {
            is OfflineJsonReadResult.Ready -> RouteElevationProfileMapper.map(result.value, selection)
            OfflineJsonReadResult.Missing,
            OfflineJsonReadResult.Malformed,
            OfflineJsonReadResult.ReadFailed,
            -> null
        }

    private fun openReadyForGuide(
        context: Context,
        guideId: Int,
        nowMillis: Long,
        signedIn: Boolean,
    ): OfflinePackageReader? {
        // Opens by guide id; only the Ready variant carries a reader, and every other open outcome
        // is reduced to null.
        val readyResult = OfflineRouteAccess.openForGuideId(context, guideId, nowMillis, signedIn)
        return (readyResult as? OfflineOpenResult.Ready)?.reader
    }

    private fun openReadyForNativeRoute(
        context: Context,
        routeId: Int,
        nowMillis: Long,
        signedIn: Boolean,
    ): OfflinePackageReader? {
        val readyResult = OfflineRouteAccess.open(context, routeId, nowMillis, signedIn)
        return (readyResult as? OfflineOpenResult.Ready)?.reader
    }
}
