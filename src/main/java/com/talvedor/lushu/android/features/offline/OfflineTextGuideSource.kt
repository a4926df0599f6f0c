/*
 * Finds the guide PDF file of a downloaded route, returning null unless the route opens as Ready;
 * sign-in defaults to whether a token is stored.
 */
package com.talvedor.lushu.android.features.offline

import android.content.Context
import com.talvedor.lushu.android.core.auth.TokenStore
import java.io.File

internal object OfflineTextGuideSource {
    fun localPdfFile(
        context: Context,
        routeId: Int,
        nowMillis: Long = System.currentTimeMillis(),
        signedIn: Boolean = TokenStore.shared(context).readToken() != null,
    ): File? {
        val ready = OfflineRouteAccess.openForGuideId(context, routeId, nowMillis, signedIn) as? OfflineOpenResult.Ready
        return ready?.reader?.file(OfflineFileRole.GUIDE_PDF)
    }
}
