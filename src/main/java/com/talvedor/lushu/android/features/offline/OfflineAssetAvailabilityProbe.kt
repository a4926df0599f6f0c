/*
 * Opens a route's offline package and reports which helper assets it can serve. Any open result
 * other than Ready yields None, and signedIn defaults to whether a token is stored.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore

/** Checks which helper assets an opened offline package provides. */
object OfflineAssetAvailabilityProbe {
    fun probe(
        context: Context,
        routeId: Int,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null
    ): OfflineAssetAvailability =
        when (val opened = OfflineRouteAccess.open(context, routeId, nowMillis, signedIn)) {
            is OfflineOpenResult.Ready -> availabilityOf(opened.reader)
            else -> OfflineAssetAvailability.None
        }

    /**
     * Each asset check runs inside runCatching, so a reader error marks only that asset
     * unavailable.
     */
    internal fun availabilityOf(reader: OfflinePackageReader): OfflineAssetAvailability =
        OfflineAssetAvailability(
            textGuide = runCatching { reader.file(OfflineFileRole.GUIDE_PDF) != null }.getOrDefault(false),
            highResolutionMap = runCatching { OfflineRouteTilesSource.buildConfig(reader) != null }
                .getOrDefault(false)
        )
}
