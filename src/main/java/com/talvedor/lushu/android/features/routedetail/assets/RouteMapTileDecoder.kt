/*
 * Adapts an open offline tile session to a plain function type, so the viewer can decode a file
 * region without holding the session type.
 */
package com.talvedor.lushu.android.features.routedetail.assets

import com.talvedor.lushu.android.features.offline.OfflineImageTileSession
import com.talvedor.lushu.android.features.offline.OfflineMapImageDecodeResult
import com.talvedor.lushu.android.features.offline.OfflineMapImageTileRegion

import java.io.File

/**
 * Each call forwards to the same session, so decoding only works while that session is open.
 */
internal class RouteMapTileDecoder(
    private val session: OfflineImageTileSession,
) : (File, OfflineMapImageTileRegion) -> OfflineMapImageDecodeResult {
    override fun invoke(
        file: File,
        region: OfflineMapImageTileRegion,
    ): OfflineMapImageDecodeResult = session.decode(file, region)
}
