/*
 * Assembles route detail data for offline display from a downloaded package after the online load
 * has failed. Both readOutcome and read open the package through OfflineRouteAccess, passing the
 * route id as the guide id, and then hand the reader to build. readOutcome also reports an expired
 * package as ExpiredLocked with its end-date text, while read turns every failure into null. build
 * reads the route file and journey-list entries 1, 2 and 0, checks the route id and the access
 * snapshot, and runs the aggregate mapper. It then narrows the PDF and high-resolution map flags
 * to what the package actually holds.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context

import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.NativeRouteDetail
import com.talvedor.lushu.android.features.routedetail.RouteDetailAggregateInput
import com.talvedor.lushu.android.features.routedetail.RouteDetailAggregateMapper
import com.talvedor.lushu.android.features.routedetail.RouteDetailData
import com.talvedor.lushu.android.features.routedetail.RouteDetailOfflineState

import kotlinx.serialization.json.JsonElement

/** 离线打开路线详情的数据装配：把包内 routeDetail + journey-list 拼成可直接渲染的 RouteDetailData。 */
object OfflineRouteDetailSource {
    sealed interface Outcome {
        data class Loaded(val route: RouteDetailData) : Outcome

        /** Offline access expired. */
        data class ExpiredLocked(val expiryDateText: String?) : Outcome

        /** No usable offline package. */
        data object Unavailable : Outcome
    }

    /** Offline fallback entry for route detail. */
    fun readOutcome(
        context: Context,
        routeId: Int,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): Outcome {
        // Without an offline failure the package is never opened.
        if (!isOfflineFailure) return Outcome.Unavailable
        // Only a Ready package whose build succeeds gives Loaded, and only an EXPIRED denial gives
        // ExpiredLocked; every other result is Unavailable.
        return when (val opened = OfflineRouteAccess.openForGuideId(context, routeId, nowMillis, signedIn)) {
            is OfflineOpenResult.Ready -> build(opened.reader, opened.pkg, opened.pkg.routeId)
                ?.let<RouteDetailData, Outcome> { Outcome.Loaded(it) }
                ?: Outcome.Unavailable
            is OfflineOpenResult.Denied -> when (opened.reason) {
                // The end date comes from the stored package list, not from the open result.
                OfflineDenyReason.EXPIRED -> Outcome.ExpiredLocked(
                    expiredPackageEndDateText(context, routeId),
                )
                else -> Outcome.Unavailable
            }
            else -> Outcome.Unavailable
        }
    }

    /**
     * Takes the first stored package with a matching guideId; if there is none, or it has no
     * access or endAt, null is passed on.
     */
    private fun expiredPackageEndDateText(context: Context, routeId: Int): String? =
        offlineExpiryDateText(
            OfflineDownloadedPackageStore.list(context)
                .firstOrNull { it.guideId == routeId }
                ?.access
                ?.endAt,
        )

    /**
     * Unlike readOutcome, this does not tell an expired package apart from any other failure; both
     * give null.
     */
    fun read(
        context: Context,
        routeId: Int,
        isOfflineFailure: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): RouteDetailData? {
        val opened = OfflineRouteAccess.openForGuideId(context, routeId, nowMillis, signedIn)
        if (!OfflineRouteFallbackPolicy.shouldUsePackage(isOfflineFailure, opened)) return null
        // The cast cannot fail because shouldUsePackage is true only for Ready.
        val ready = opened as OfflineOpenResult.Ready
        return build(ready.reader, ready.pkg, ready.pkg.routeId)
    }

    /**
     * Returns null as soon as any required input fails: route text, parsing, a route id match, the
     * access snapshot, or journey-list entry 1.
     */
    internal fun build(
        reader: OfflinePackageReader,
        pkg: OfflineDownloadedPackage,
        routeId: Int,
    ): RouteDetailData? {
        val routeText = (reader.textResult(OfflineFileRole.ROUTE) as? OfflineTextReadResult.Ready)?.text ?: return null
        val parsed = OfflineRouteJsonParser.parse(routeText) ?: return null
        // A package whose route file describes another route is rejected, not shown.
        if (parsed.native.routeId != routeId) return null
        val nativeRoute = mergeAccessSnapshot(parsed.native, pkg) ?: return null
        // Entry 1 is required, so even Missing returns null.
        val highlights = (reader.jsonResult(OfflineFileRole.JOURNEY_LIST, 1) as? OfflineJsonReadResult.Ready)?.value ?: return null
        val audioResult = reader.jsonResult(OfflineFileRole.JOURNEY_LIST, 2)
        // Entry 2 is optional: Missing gives null, but a malformed or unreadable file rejects the
        // whole package.
        val audio = when (audioResult) {
            is OfflineJsonReadResult.Ready -> audioResult.value
            OfflineJsonReadResult.Missing -> null
            OfflineJsonReadResult.Malformed, OfflineJsonReadResult.ReadFailed -> return null
        }
        val directoryResult = reader.jsonResult(OfflineFileRole.JOURNEY_LIST, 0)
        val directory = when (directoryResult) {
            is OfflineJsonReadResult.Ready -> directoryResult.value
            OfflineJsonReadResult.Missing -> null
            OfflineJsonReadResult.Malformed, OfflineJsonReadResult.ReadFailed -> return null
        }
        // The signed-in and journey-authenticated flags are fixed to true, while the minor journey
        // counts as authenticated only when entry 2 was read.
        val base = RouteDetailAggregateMapper.map(RouteDetailAggregateInput(
            guideId = parsed.native.guideId,
            isSignedIn = true,
            legacyDetail = parsed.json,
            journey = highlights,
            journeyAuthenticated = true,
            helperJourney = directory,
            nativeDetail = nativeRoute,
            minorJourney = audio,
            minorJourneyAuthenticated = audio != null,
        ))
        val tilesConfig = OfflineRouteTilesSource.buildConfig(reader)
        val tileConfig = tilesConfig?.config
        val geoTileAvailable = OfflineRouteDetailVisibility.highResolutionMapAvailable(
            routeHasHighResolutionMap = base.hasHighResolutionMap,
            tileConfigInPackage = tileConfig != null,
        )
        // A matching map image is looked up only when the route supports the map and the package
        // has a tile config.
        val matchingTileMap = if (geoTileAvailable && tileConfig != null) {
            OfflineRouteTilesSource.matchingMapImage(reader, tileConfig) as? OfflineMapImageMatchResult.Found
        } else null
        // The tile preview needs all three: map support, a tile config and a Found image.
        val canOpenTiles = geoTileAvailable && tileConfig != null && matchingTileMap != null
        val pdfAvailable = OfflineRouteDetailVisibility.pdfAvailable(
            routeHasPdf = base.isPDFIncluded,
            pdfInPackage = reader.file(OfflineFileRole.GUIDE_PDF) != null,
        )
        val previewReference = if (canOpenTiles) {
            OfflineMapPreviewReference.forGuideId(parsed.native.guideId)
        } else {
            null
        }
        // With width 2000 and height 1000 the ratio is 2.0; a missing or zero height gives null,
        // which avoids dividing by zero.
        val previewAspectRatio = when {
            !canOpenTiles -> null
            tileConfig?.imageWidth != null && tileConfig.imageHeight != null && tileConfig.imageHeight > 0 ->
                tileConfig.imageWidth.toFloat() / tileConfig.imageHeight.toFloat()
            else -> null
        }
        // Overrides the mapper's flags with values limited by the package contents and adds the
        // formatted download time.
        return base.copy(
            isPDFIncluded = pdfAvailable,
            hasHighResolutionMap = geoTileAvailable,
            routeMapPreviewURL = previewReference,
            routeMapPreviewAspectRatio = previewAspectRatio,
            offlineState = RouteDetailOfflineState(
                formatOfflineDownloadedAt(pkg.downloadedAtEpochMillis),
            ),
        )
    }

    /** Once the package access was refreshed, its access snapshot must match the route and supplies the validity dates. */
    private fun mergeAccessSnapshot(
        nativeRoute: NativeRouteDetail,
        pkg: OfflineDownloadedPackage,
    ): NativeRouteDetail? {
        // A package whose access was never refreshed keeps the route's own access fields
        // unchanged.
        if (pkg.accessRefreshedAtEpochMillis == null) return nativeRoute
        val access = pkg.access ?: return null
        // Any mismatch between the snapshot and the route, or a snapshot that is not entitled,
        // rejects the package; accessState is compared through the enum name.
        if (
            !access.entitled ||
            access.free != nativeRoute.free ||
            access.accessState != nativeRoute.access.accessState.name ||
            access.entitlementType != nativeRoute.access.entitlementType
        ) return null
        // Only startAt, endAt and expiry are taken from the snapshot.
        return nativeRoute.copy(
            access = nativeRoute.access.copy(
                startAt = access.startAt,
                endAt = access.endAt,
                expiry = access.expiry,
            ),
        )
    }
}
