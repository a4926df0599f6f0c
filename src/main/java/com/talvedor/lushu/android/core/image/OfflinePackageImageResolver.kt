/*
 * Maps an image URL to a file inside a downloaded offline route package, or returns null. A map
 * preview reference is resolved whatever the network state: the guide's package is opened, its
 * tile config is built, and the matching map image is returned. Any other URL is looked up only
 * when no usable network exists. Each downloaded package is then opened in store order, and the
 * first file found for the URL path is returned.
 */
package com.talvedor.lushu.android.core.image

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import com.talvedor.lushu.android.core.network.hasUsableInternetNetwork
import com.talvedor.lushu.android.features.offline.OfflineDownloadedPackageStore
import com.talvedor.lushu.android.features.offline.OfflineMapImageMatchResult
import com.talvedor.lushu.android.features.offline.OfflineMapPreviewReference
import com.talvedor.lushu.android.features.offline.OfflineOpenResult
import com.talvedor.lushu.android.features.offline.OfflineRouteAccess
import com.talvedor.lushu.android.features.offline.OfflineRouteTilesSource
import java.io.File

object OfflinePackageImageResolver {
    fun resolveLocalFile(
        context: Context,
        url: String,
        hasUsableInternetNetwork: Boolean = context.hasUsableInternetNetwork(),
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean? = null
    ): File? {
        if (OfflineMapPreviewReference.isReference(url)) {
            val guideId = OfflineMapPreviewReference.guideId(url) ?: return null
            // The signed-in state defaults to whether a token is stored, and callers can pass it
            // to skip that read.
            val isSignedIn = signedIn ?: (TokenStore.shared(context).readToken() != null)
            val reader = (OfflineRouteAccess.openForGuideId(context, guideId, nowMillis, isSignedIn) as? OfflineOpenResult.Ready)
                ?.reader ?: return null
            val contract = OfflineRouteTilesSource.buildConfig(reader) ?: return null
            val config = contract.config ?: return null
            val match = OfflineRouteTilesSource.matchingMapImage(reader, config)
            return (match as? OfflineMapImageMatchResult.Found)?.file
        }

        // With a usable network, ordinary URLs are left to the normal download.
        if (hasUsableInternetNetwork) return null
        val isSignedIn = signedIn ?: (TokenStore.shared(context).readToken() != null)
        OfflineDownloadedPackageStore.list(context).forEach { package_ ->
            val reader = (OfflineRouteAccess.open(context, package_.routeId, nowMillis, isSignedIn) as? OfflineOpenResult.Ready)
                ?.reader ?: return@forEach
            reader.fileForPath(url)?.let { return it }
        }
        return null
    }
}
